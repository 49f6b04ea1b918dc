package utils;

import javax.management.MBeanOperationInfo;

/**
 * An MBean whose configuration can be read again through its "reload" operation.
 */
public abstract class LoadableAgentMX extends AgentMX {

    public abstract void reload();

    @Override
    protected MBeanOperationInfo[] buildOperations() {
        return actions(super.buildOperations(), "reload");
    }
}
