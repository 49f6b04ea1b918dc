/*
 * A transport module for tests that puts each message the gateway sends on one static queue, which
 * tests drain with next(). Every send reports success. It reports itself registered, treats every
 * response as registered and none as a request from it, and its lifecycle and setter methods do
 * nothing.
 */
package vasp;

import transport.Transport;
import transport.message.Message;
import transport.message.ServiceMessage;

import utils.BlockQueue;
import utils.Queue;

/**
 * A [transport] module for tests: keeps every message the gateway sends.
 */
public class RecordingTransport implements Transport {

    /**
     * Static, so a test can read what the instance built by the gateway has sent.
     */
    public static final BlockQueue sent = new BlockQueue();

    /** The next message sent within five seconds, or null. */
    public static Message next() {
        long end = System.currentTimeMillis() + 5000;
        Object m = null;
        // Polls dequeue until it yields a message or five seconds pass, so a missing reply shows
        // as null instead of blocking the test.
        while (m == null && System.currentTimeMillis() < end) {
            m = sent.dequeue();
        }
        return (Message) m;
    }

    public int enTx(Message message) {
        sent.enqueue(message);
        // Success is returned at once; nothing is delivered.
        return SUCCESS;
    }

    public boolean isRegister(ServiceMessage response) {
        return true;
    }

    public boolean isRequestFrom(ServiceMessage response) {
        return false;
    }

    public String getInfor() {
        return "recording";
    }

    public boolean isRegisted() { return true; }
    public String getSysId() { return "rec"; }
    public String getIdString() { return "rec"; }
    public void start() { }
    public void stop() { }
    public void restart() { }
    public void destroy() { }
    public void reload() { }
    public void setReceiverQueue(Queue receiverQueue) { }
    public void setSysId(String sysId) { }
}
