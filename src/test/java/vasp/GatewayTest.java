/*
 * Runs a whole Gateway whose transport records outgoing messages and whose format module is a jar
 * compiled at test time. The formatter upper-cases request content before routing. Requests are
 * enqueued on the gateway's queue, routed by each service's rule on Receiver, and the reply is
 * read back from RecordingTransport. Services cover synchronous, asynchronous, queued-with-timeout
 * and auto-process listeners, plus a service with no instances and a receiver no rule matches.
 */
package vasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import transport.message.Request;
import transport.message.Response;
import transport.tcp.TcpMessageFactory;
import transport.tcp.message.ServiceResponse;

import vasp.listener.AutoProcessListener;
import vasp.listener.DefaultServiceListener;
import vasp.listener.QueueableListener;

public class GatewayTest {

    public static class Echo extends DefaultServiceListener {
        public Response server(Request request) {
            // The reply starts with the listener's service name, so a routing test can tell which
            // service answered.
            return request.createResponse(name + ":" + request.getContent());
        }
    }

    public static class Async extends DefaultServiceListener {
        public boolean isAsyn() {
            return true;
        }
        /**
         * With isAsyn true, the gateway calls serverAsyn, and the reply goes out through
         * sendResponse instead of a return value.
         */
        public void serverAsyn(Request request) {
            sendResponse(request.createResponse("async:" + request.getContent()));
        }
    }

    public static class Queued extends QueueableListener {
        public Queued() {
            // 200 ms: a queued request nobody takes is handed to onTimeout after about that long.
            setTimeout(200);
        }
        public boolean isAsyn() {
            return true;
        }
        public void serverAsyn(Request request) {
            // The request is only queued and never processed, so the reply always comes from
            // onTimeout.
            putRequest(request);
        }
        protected void onTimeout(Request request) {
            sendResponse(request.createResponse("timeout:" + request.getContent()));
        }
    }

    /**
     * Volatile because Auto's process runs on a gateway thread while the test thread reads the
     * count.
     */
    public static volatile int autoRuns;

    public static class Auto extends AutoProcessListener {
        public void process() {
            autoRuns++;
        }
    }

    static Gateway gateway;
    static File home;

    /**
     * Builds one [service] section of service.conf. The rule matches when Receiver equals the
     * given string, and the class is looked up as a nested class of this test.
     */
    static String service(String name, String cls, int instances, String receiver) {
        return "[service]\nname=" + name + "\njarfile=\nclassname=vasp.GatewayTest$" + cls + "\ninstances=" + instances
            + "\nparams=Receiver\nrule=Receiver == \"" + receiver + "\"\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        home = TestHome.create();
        // The format module is compiled and packed into a jar under the test home, so the gateway
        // loads it through its jarfile setting.
        File upper = TestHome.jar(home, "upper", "plugin.Upper", "package plugin;\n"
            + "public class Upper implements vasp.format.MessageFormat {\n"
            + "  public transport.message.Request format(transport.message.Request r) {\n"
            + "    ((transport.tcp.message.ServiceRequest) r).setContent(r.getContent().toUpperCase()); return r; }\n"
            + "  public void reload() { }\n  public void destroy() { }\n}\n");
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=vasp.RecordingTransport\n"
            + "[format]\njarfile=" + upper + "\nclassname=plugin.Upper\n");
        // The fault_<receiver> entries appear to be the texts sent back when a request cannot be
        // served, as the tests for receivers 5 and 9 show.
        TestHome.write(home, "config/resources.conf", "fault_5=service 5 is down\nfault_9=nobody here\n");
        TestHome.write(home, "config/service.conf", service("echo", "Echo", 2, "1") + service("async", "Async", 1, "2")
            + service("queue", "Queued", 1, "3") + service("auto", "Auto", 1, "4") + service("none", "Echo", 0, "5"));
        gateway = new Gateway();
        gateway.start();
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    static String send(String receiver, String content) {
        // The reply goes back to the request's sender, so its receiver must be 84900000001.
        gateway.queue.enqueue(TcpMessageFactory.createRequest("gw", "sv", "84900000001", receiver, content));
        ServiceResponse response = (ServiceResponse) RecordingTransport.next();
        assertEquals("84900000001", response.getReceiver());
        return new String(response.getContent());
    }

    @Test
    public void requestsReachTheServiceTheirRulePicks() {
        // HELLO is upper case because the format module runs before the service sees the content.
        assertEquals("echo:HELLO", send("1", "hello"));
        assertEquals("async:HI", send("2", "hi"));
        assertEquals("timeout:WAIT", send("3", "wait"));
        // No rule matches receiver 9, so the reply is the fault_9 text.
        assertEquals("nobody here", send("9", "anyone"));
        assertEquals("service 5 is down", send("5", "x"));
        assertTrue(autoRuns > 0);
    }

    @Test
    public void reloadAllPicksUpChangedServiceConf() throws Exception {
        // After this rewrite, receiver 1 is served by an Async instance, and a new service answers
        // receiver 7.
        TestHome.write(home, "config/service.conf", service("echo", "Async", 1, "1") + service("extra", "Echo", 1, "7"));
        ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("smsws.gateway:type=Services"), "reloadAll", null, null);
        assertEquals("async:A", send("1", "a"));
        assertEquals("extra:B", send("7", "b"));
        // No service matches receiver 2 any more and there is no fault_2 entry, so the reply
        // content is empty.
        assertEquals("", send("2", "gone"));
    }

    @Test
    public void consoleCommands() {
        assertEquals(gateway.events.getInfor(), gateway.exec("show events").getDescription());
        assertEquals("invalid command", gateway.exec("foo").getDescription());
    }
}
