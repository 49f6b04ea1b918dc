package utils;

import java.util.LinkedList;

/**
 * Thread-safe FIFO. dequeue waits at most WAIT_TIME ms for an item and then returns null, so the
 * thread loops that drain it can check whether they are stopping.
 */
public class BlockQueue implements Queue {

    public static final long WAIT_TIME = 100;
    protected LinkedList<Object> items = new LinkedList<Object>();

    public void enqueue(Object item) {
        synchronized (items) {
            items.addLast(item);
            items.notify();
        }
    }

    public Object dequeue() {
        synchronized (items) {
            if (items.isEmpty()) {
                try {
                    items.wait(WAIT_TIME);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            return items.isEmpty() ? null : items.removeFirst();
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }
}
