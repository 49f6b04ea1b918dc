package event;

import transport.message.Message;

/**
 * Traffic of a service for the event modules: type 0 is an MO (request), 1 an MT (response).
 */
public class EventMessage implements Message {

    private static final long serialVersionUID = 1L;

    protected int type;
    protected String service;
    protected String content;

    public EventMessage(int type, String service, String content) {
        this.type = type;
        this.service = service;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getService() {
        return service;
    }

    public String debugString() {
        return "Event (Type=" + type + ", Service=" + service + ", " + content + ")";
    }
}
