package utils;

/**
 * A processor MBean that owns a queue.
 */
public abstract class QueuingProcessorMX extends ProcessorMX {

    protected Queue queue;

    public QueuingProcessorMX(String name) {
        super(name);
    }
}
