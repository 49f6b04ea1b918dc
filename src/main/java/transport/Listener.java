package transport;

/**
 * Marks a transport that listens for inbound connections.
 */
public interface Listener {
}
