/*
 * Module, name and state are set once by the constructor and only read afterwards; ignore is the
 * one mutable field, flipped by whoever handles the notice. TcpPeer and TcpServer fill module with
 * the server's id and name with the peer's service id.
 */
package transport.message;

/**
 * A module's state change, such as a peer that is connected or disconnected, for the event
 * modules.
 */
public class NotifyMessage implements Message {

    private static final long serialVersionUID = 1L;

    protected String module;
    protected String name;
    protected String state;
    /**
     * Starts false, as the constructor leaves it unset.
     */
    protected boolean ignore;

    public NotifyMessage(String module, String name, String state) {
        this.module = module;
        this.name = name;
        this.state = state;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String debugString() {
        return "Notify (Module=" + module + ", Name=" + name + ", State=" + state + ")";
    }
}
