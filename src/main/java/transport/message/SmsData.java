package transport.message;

/**
 * A text the gateway itself sends from sender to each receiver.
 */
public class SmsData {

    protected String sender;
    protected String[] receivers;
    protected String content;

    public SmsData(String sender, String[] receivers, String content) {
        this.sender = sender;
        this.receivers = receivers;
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public String[] getReceivers() {
        return receivers;
    }

    public String getContent() {
        return content;
    }
}
