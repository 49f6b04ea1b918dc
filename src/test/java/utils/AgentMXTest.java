/*
 * Checks that a SmsWarning registers itself on the platform MBean server when constructed. Its
 * reload operation is expected to re-read config/sms-warning.conf, and the Infor attribute to show
 * the new sender. Invoking an unknown operation is refused, and destroy unregisters the bean.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.Test;

import event.SmsWarning;
import vasp.TestHome;

public class AgentMXTest {

    @Test
    public void moduleAgentAnswersThroughPlatformMBeanServer() throws Exception {
        File home = TestHome.create();
        TestHome.write(home, "config/sms-warning.conf", "sender=8000\n");
        SmsWarning warning = new SmsWarning();
        // The bean is looked up on the JVM-wide server, so the name below must match the one
        // SmsWarning registers.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("smsws.gateway:type=Events,name=SmsWarning");
        assertEquals("event.SmsWarning", server.getMBeanInfo(name).getClassName());
        MBeanOperationInfo[] ops = server.getMBeanInfo(name).getOperations();
        // Only the last operation is checked, which must be reload.
        assertEquals("reload", ops[ops.length - 1].getName());

        // The config changes before reload, so the sender shown afterwards can only come from
        // re-reading the file.
        TestHome.write(home, "config/sms-warning.conf", "sender=9000\n");
        server.invoke(name, "reload", null, null);
        assertTrue(((String) server.getAttribute(name, "Infor")).contains("Sender = 9000"));
        try {
            server.invoke(name, "nothing", null, null);
            fail("an unknown operation must be refused");
        } catch (ReflectionException expected) {
            // The refusal's message must name the operation that was asked for.
            assertTrue(expected.getMessage().contains("nothing"));
        }
        warning.destroy();
        // After destroy the name is free, so another SmsWarning can register it again.
        assertFalse(server.isRegistered(name));
    }
}
