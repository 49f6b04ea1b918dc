package example;

import transport.message.Request;
import transport.message.Response;

import vasp.listener.DefaultServiceListener;

/**
 * A local service: answers each request with its own text.
 */
public class EchoService extends DefaultServiceListener {

    @Override
    public Response server(Request request) {
        return request.createResponse("You sent: " + request.getContent());
    }
}
