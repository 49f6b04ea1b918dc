/*
 * Base for a spam filter's management agent. The constructor sets the module name and a logger
 * named after it. From that name it builds the JMX object name that registerAgent and
 * unregisterAgent use. It adds three operations to those inherited from LoadableAgentMX, and
 * invoke routes calls by operation name to reload, the two clearRequests overloads and
 * showRequests, which subclasses such as SpamModule implement. SpamModule calls registerAgent at
 * the end of its constructor, after its rules and stored requests are loaded, and calls
 * unregisterAgent from destroy.
 */
package filter;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import utils.LoadableAgentMX;

/**
 * Registers the dynamic MBean (SpamModuleMX) for this filter.
 */
public abstract class SpamModuleMX extends LoadableAgentMX {

    /**
     * Created once in the constructor under the module name, so each module logs to its own
     * category.
     */
    protected Logger logger;
    protected String name;

    /**
     * Clear ALL recent requests
     */
    protected abstract void clearRequests();

    /**
     * Clear ALL recent requests with the given mobile number
     *
     * @param mobile the mobile number
     */
    protected abstract void clearRequests(String mobile);

    /**
     * Show ALL recent requests with the given mobile number
     *
     * @param mobile the mobile number
     */
    protected abstract void showRequests(String mobile);

    /**
     * Initialize information for registration
     *
     * @param name the module name, also used for the logger and the agent name
     */
    public SpamModuleMX(String name) {
        // Both fields are set here, before any subclass constructor code runs, so a subclass can
        // use name and logger in its own constructor.
        this.name = name;
        logger = Logger.getLogger(name);
    }

    /**
     * Register a new agent with the MBeanServer
     */
    protected void registerAgent() {
        try {
            // unregisterAgent uses the same object name, so the two strings must stay identical.
            // Each failure is only logged, so a module whose registration fails is still built and
            // keeps filtering.
            registerAgent("smsws.gateway:type=Events,name=SpamModule-" + name);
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

    /**
     * Unregister the agent (and remove from MBeanServer)
     */
    protected void unregisterAgent() {
        try {
            // If the agent was never registered, InstanceNotFoundException is caught and logged,
            // and the method returns normally.
            unregisterAgent("smsws.gateway:type=Events,name=SpamModule-" + name);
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
     * {@inheritDoc}
     */
    @Override
    protected MBeanOperationInfo[] buildOperations() {
        MBeanOperationInfo[] mbOperations = super.buildOperations();
        // The array is three slots longer than the inherited one. The inherited operations are
        // copied first, so their indices stay the same, and the new ones take the last three
        // slots.
        MBeanOperationInfo[] mbNewOperations = new MBeanOperationInfo[mbOperations.length + 3];
        System.arraycopy(mbOperations, 0, mbNewOperations, 0, mbOperations.length);
        mbNewOperations[mbOperations.length] = new MBeanOperationInfo("clearRequests",
                "clear stored requests",
                null,
                "void",
                MBeanOperationInfo.ACTION);
        // This one-parameter signature is shared by the msisdn form of clearRequests and by
        // showRequests.
        MBeanParameterInfo[] params = new MBeanParameterInfo[1];
        params[0] = new MBeanParameterInfo("msisdn",
                "java.lang.String",
                "the mobile number");
        mbNewOperations[mbOperations.length + 1] = new MBeanOperationInfo("clearRequests",
                "clear all stored requests of a specific mobile number",
                params,
                "void",
                MBeanOperationInfo.ACTION);
        mbNewOperations[mbOperations.length + 2] = new MBeanOperationInfo("showRequests",
                "display all stored requests of a specific mobile number",
                params,
                "void",
                MBeanOperationInfo.ACTION);
        return mbNewOperations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke(String operationName, Object[] params,
            String[] signature)
            throws MBeanException, ReflectionException {
        // Handled here before the other names, so the subclass's reload runs directly rather than
        // through the superclass.
        if ("reload".equals(operationName)) {
            reload();
            return null;
        }
        if ("clearRequests".equals(operationName)) {
            // Null or empty params selects the no-argument overload. Any other array must hold the
            // msisdn at index 0.
            if (params == null || params.length == 0) {
                clearRequests();
            } else {
                String msisdn = (String) params[0];
                clearRequests(msisdn);
            }
            return null;
        }
        if ("showRequests".equals(operationName)) {
            // showRequests has no overload without arguments, so a null params array is rejected
            // here instead of being routed elsewhere.
            if (params == null) {
                throw new NullPointerException("the msisdn number is null");
            }
            String msisdn = (String) params[0];
            showRequests(msisdn);
            return null;
        }
        // Any other operation name, including the inherited ones, is passed to LoadableAgentMX.
        return super.invoke(operationName, params, signature);
    }
}
