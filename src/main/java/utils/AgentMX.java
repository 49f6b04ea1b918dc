/*
 * Implements the DynamicMBean contract by hand. getMBeanInfo assembles the description from
 * buildAttributes and buildOperations on each call, getAttribute and setAttribute serve the single
 * read-only attribute, and invoke dispatches by reflection. Subclasses supply getInfor and
 * destroy, list their operations by overriding buildOperations, for which actions can build the
 * entries, and register or unregister under an object name of their choosing.
 */
package utils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * Dynamic MBean base of the gateway's modules, registered on the platform MBean server. Its
 * attribute "Infor" is getInfor(); each operation that buildOperations() lists is invoked on the
 * public method of the same name and parameter count.
 */
public abstract class AgentMX implements DynamicMBean {

    /**
     * The runtime class name, so each subclass reports its own name in its MBeanInfo and error
     * messages.
     */
    protected String dClassName = getClass().getName();
    /**
     * Also keyed to the runtime subclass, and used by subclasses such as TcpServer.
     */
    protected Logger logger = Logger.getLogger(getClass());

    public abstract String getInfor();

    public abstract void destroy();

    public void registerAgent(String objectName) throws MalformedObjectNameException,
            InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        // The platform server refuses a name that is already registered, so only one instance at a
        // time can hold a given object name.
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objectName));
    }

    public void unregisterAgent(String objectName) throws MalformedObjectNameException,
            InstanceNotFoundException, MBeanRegistrationException {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
    }

    protected MBeanAttributeInfo[] buildAttributes() {
        // Readable, not writable, and not an is-getter; its value comes from getInfor.
        return new MBeanAttributeInfo[]{new MBeanAttributeInfo("Infor", "java.lang.String",
            "module information", true, false, false)};
    }

    protected MBeanOperationInfo[] buildOperations() {
        // None by default, so invoke rejects every operation until a subclass lists some.
        return new MBeanOperationInfo[0];
    }

    /**
     * Operations without parameters, for the subclasses' buildOperations.
     */
    protected static MBeanOperationInfo[] actions(MBeanOperationInfo[] base, String... names) {
        // The base entries keep their order and the new ones follow; for example, one base entry
        // and the names start and stop give three entries, the last two void ACTIONs with no
        // parameters.
        MBeanOperationInfo[] infos = new MBeanOperationInfo[base.length + names.length];
        System.arraycopy(base, 0, infos, 0, base.length);
        for (int i = 0; i < names.length; i++) {
            infos[base.length + i] = new MBeanOperationInfo(names[i], names[i] + " module",
                new MBeanParameterInfo[0], "void", MBeanOperationInfo.ACTION);
        }
        return infos;
    }

    public MBeanInfo getMBeanInfo() {
        // Rebuilt on every call rather than cached.
        return new MBeanInfo(dClassName, "gateway module " + dClassName, buildAttributes(), null,
            buildOperations(), null);
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException,
            MBeanException, ReflectionException {
        if ("Infor".equals(attribute)) {
            return getInfor();
        }
        throw new AttributeNotFoundException("Cannot find " + attribute + " attribute in " + dClassName);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException, ReflectionException {
        // Every set is refused, as the only attribute is read-only.
        throw new AttributeNotFoundException("Cannot set " + attribute.getName() + " attribute in " + dClassName);
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        // Unknown names are logged and left out, so the returned list can be shorter than the
        // request.
        for (String name : attributes) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        for (Attribute attribute : attributes.asList()) {
            try {
                // Only attributes that were set reach the result; with the base setAttribute every
                // entry fails, so the list comes back empty.
                setAttribute(attribute);
                list.add(attribute);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return list;
    }

    public Object invoke(String operationName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // A null params array counts as zero arguments.
        int count = params == null ? 0 : params.length;
        for (MBeanOperationInfo info : buildOperations()) {
            // An operation must be listed and called with its listed parameter count; the
            // signature types are not compared.
            if (info.getName().equals(operationName) && info.getSignature().length == count) {
                // getMethods covers only public methods, inherited ones included; the first one
                // found with the same name and count is invoked, whatever its parameter types, and
                // the order is not fixed.
                for (Method method : getClass().getMethods()) {
                    if (method.getName().equals(operationName) && method.getParameterCount() == count) {
                        try {
                            method.setAccessible(true);
                            return method.invoke(this, params);
                        } catch (InvocationTargetException ex) {
                            // The method's own exception is rewrapped, so the client sees its
                            // cause inside an MBeanException.
                            throw new MBeanException(new Exception(ex.getCause()), operationName + " failed");
                        } catch (IllegalAccessException ex) {
                            throw new ReflectionException(ex, operationName + " failed");
                        }
                    }
                }
            }
        }
        // Reached when the name is not listed, the count differs, or no public method matches.
        throw new ReflectionException(new NoSuchMethodException(operationName),
            "Cannot find the operation " + operationName + " in " + dClassName);
    }
}
