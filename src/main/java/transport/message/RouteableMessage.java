package transport.message;

/**
 * A message whose fields the service rules read by name.
 */
public interface RouteableMessage extends Message {

    public Object get(String key);
}
