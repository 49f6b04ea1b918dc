package utils;

/**
 * A process thread MBean that owns a queue.
 */
public abstract class QueuingProcessThreadMX extends ProcessThread {

    protected Queue queue = new BlockQueue();

    public QueuingProcessThreadMX(String threadName) {
        super(threadName);
    }

    public int queueSize() {
        return queue.size();
    }
}
