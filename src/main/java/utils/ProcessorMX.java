package utils;

import javax.management.MBeanOperationInfo;

import org.apache.log4j.Logger;

/**
 * A named module MBean with the "start", "stop" and "restart" operations; its logger bears its
 * name.
 */
public abstract class ProcessorMX extends AgentMX {

    protected String name;

    public ProcessorMX(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public String getName() {
        return name;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void restart();

    @Override
    protected MBeanOperationInfo[] buildOperations() {
        return actions(super.buildOperations(), "start", "stop", "restart");
    }
}
