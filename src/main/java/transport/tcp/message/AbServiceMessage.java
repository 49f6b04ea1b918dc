/*
 * Keeps the service fields of a wire message twice: as typed fields with getters, and, for
 * sessionId, sender, receiver, serviceId and messageId, also in the fields map under capitalized
 * keys, so get sees those once their setter runs. provider, gateway and vaspId are kept only as
 * fields. set and put can add further keys that have no typed field.
 */
package transport.tcp.message;

import java.util.HashMap;

import transport.message.ServiceMessage;

/**
 * Base of the wire service messages: the common fields, and the map of named fields that the
 * service rules read through get.
 */
public abstract class AbServiceMessage extends TcpMessage implements ServiceMessage {

    protected String provider;
    protected String gateway;
    protected String messageId;
    protected String sessionId;
    protected String serviceId;
    protected String sender;
    protected String receiver;
    protected String vaspId;
    /**
     * Only the setters, put and set fill this map; assigning a protected field directly leaves its
     * map entry unchanged.
     */
    protected HashMap<String, Object> fields = new HashMap<String, Object>();

    public AbServiceMessage() {
    }

    public AbServiceMessage(int type, int length) {
        super(type, length);
    }

    protected void put(String key, Object value) {
        fields.put(key, value);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    /**
     * The public form of put; a value set here under a key such as Sender does not change the
     * sender field.
     */
    public void set(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * A copy of the current keys, in no fixed order.
     */
    public String[] attributes() {
        return fields.keySet().toArray(new String[fields.size()]);
    }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; put("SessionId", sessionId); }

    public String getProvider() { return provider; }
    public void setProvider(String provider) { this.provider = provider; }

    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; put("Sender", sender); }

    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; put("Receiver", receiver); }

    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; put("ServiceId", serviceId); }

    public String getVaspId() { return vaspId; }
    public void setVaspId(String vaspId) { this.vaspId = vaspId; }

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; put("MessageId", messageId); }
}
