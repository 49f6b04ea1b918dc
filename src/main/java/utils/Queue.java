package utils;

/**
 * A first-in first-out queue shared between threads.
 */
public interface Queue {

    public void enqueue(Object item);

    /**
     * Returns the oldest item, or null when none came within the implementation's wait.
     */
    public Object dequeue();

    public int size();
}
