/*
 * Abstract JMX-managed group of VaspProcess workers that share one response processor. start, stop
 * and restart fan out to every process in list order. Lookups find a process by exact name, or the
 * first one that registers a given message. Subclasses fill the process list and implement reload
 * and reloadAll, which are published as two extra MBean operations and dispatched in invoke. The
 * instance registers as smsws.gateway:type=Services when constructed and unregisters in destroy
 * after stopping all processes.
 */
package vasp.listener;

import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import transport.message.ServiceMessage;

import utils.ProcessorMX;

import vasp.MessageProcess;

public abstract class ServiceProcessImpl extends ProcessorMX {

    protected MessageProcess responseProcessor;
    /**
     * Filled by subclasses. List order decides which process getProcess(ServiceMessage) returns
     * when several register the same message.
     */
    protected Vector<VaspProcess> processes = new Vector<VaspProcess>();

    public ServiceProcessImpl(MessageProcess responseProcessor) {
        super("Services");
        this.responseProcessor = responseProcessor;
        // Checked JMX registration failures are only logged, so construction continues without the
        // MBean.
        try {
            this.registerAgent("smsws.gateway:type=Services");
        } catch (MalformedObjectNameException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (InstanceAlreadyExistsException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (NotCompliantMBeanException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        }
    }

    public void start() {
        logger.info("start service process");
        for (VaspProcess process : this.processes) {
            process.start();
        }
    }

    public void stop() {
        logger.info("stop service process");
        for (VaspProcess process : this.processes) {
            process.stop();
       }
    }

    public void restart() {
        logger.info("restart service process");
        for (VaspProcess process : this.processes) {
            process.restart();
        }
    }

    public abstract void reload(String module);

    public abstract void reloadAll();

    /**
     * Stops every process, then removes the registration made in the constructor. Unregister
     * failures are only logged.
     */
    public void destroy() {
        this.stop();
        try {
            this.unregisterAgent("smsws.gateway:type=Services");
        } catch (MalformedObjectNameException ex) {
          logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (InstanceNotFoundException ex) {
           logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        }
    }

    /**
     * Returns the first exact name match, or null when none matches.
     */
    public VaspProcess getProcess(String name) {
        for (VaspProcess process : this.processes) {
            if (process.getName().equals(name)) {
                return process;
            }
        }
        return null;
    }

    /**
     * Returns the first process whose isRegister accepts the message, or null, so routing depends
     * on list order.
     */
    public VaspProcess getProcess(ServiceMessage message) {
        for (VaspProcess process : this.processes) {
            if (process.isRegister(message)) {
                return process;
            }
        }
        return null;
    }

    /**
     * The first line is the process count, followed by one CRLF-separated block per process from
     * its getInfor.
     */
    public String getInfor() {
        StringBuffer buffer = new StringBuffer("Processors:" + this.processes.size());
        for (VaspProcess process : this.processes) {
            buffer.append("\r\n").append(process.getInfor());
        }
        return buffer.toString();
    }

    /**
     * Static variant over a caller's array. Both a null array and an array with no matching name
     * return null.
     */
    public static VaspProcess getProcess(String id, VaspProcess[] exchanges) {
        if (exchanges == null) {
            return null;
        }
        for (VaspProcess proxy : exchanges) {
            if (proxy.getName().equals(id)) {
                return proxy;
            }
        }
        return null;
    }

    @Override
    protected MBeanOperationInfo[] buildOperations() {
        MBeanOperationInfo[] mbInfors = super.buildOperations();
        MBeanOperationInfo[] mbNewInfors = new MBeanOperationInfo[mbInfors.length + 2];
        System.arraycopy(mbInfors, 0, mbNewInfors, 0, mbInfors.length);
        MBeanParameterInfo[] params = new MBeanParameterInfo[0];
        mbNewInfors[mbInfors.length] = new MBeanOperationInfo("reloadAll", "reload all processors", params, "void", MBeanOperationInfo.ACTION);

        params = new MBeanParameterInfo[1];
        params[0] = new MBeanParameterInfo("module", "java.lang.String", "the module name will be reloaded");
        mbNewInfors[mbInfors.length + 1] = new MBeanOperationInfo("reload", "reload specific processor", params, "void", MBeanOperationInfo.ACTION);
        return mbNewInfors;
    }

    @Override
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // A null name is rejected before the string comparisons below, which would otherwise throw
        // a NullPointerException.
        if (operationName == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"), "Cannot invoke a null operation in " + dClassName);
        }
        // Only these two names are handled here. params[0] is cast to String without a check, so a
        // non-String argument throws ClassCastException. Every other operation is delegated to
        // ProcessorMX.
        if (operationName.equals("reload")) {
            this.reload((String) params[0]);
            return null;
        } else if (operationName.equals("reloadAll")) {
            this.reloadAll();
            return null;
        }
        return super.invoke(operationName, params, signature);
    }
}
