package vasp.listener;

import transport.message.Request;
import transport.message.Response;

/**
 * A local service: answers each request it is given.
 */
public interface ServiceListener {

    public Response server(Request request);

    public void destroy();
}
