/*
 * Runs a gateway whose RMI listener is configured by rmi-listener.conf and whose transport records
 * what it routes. A remote caller looks the listener up by URL and submits ServiceResponses with a
 * username and password. Only a right login with a response is routed, with its gateway set to
 * "rmi". A reload of the config must switch the password and the bound URL on the same listener
 * object, and rebind it when its binding was removed.
 */
package vasp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.server.RMISocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import transport.rmi.RMITransport;
import transport.rmi.RmiLoader;
import transport.tcp.TcpMessageFactory;
import transport.tcp.message.ServiceResponse;

/**
 * A remote caller submits responses to the gateway's RMI listener.
 */
public class RmiListenerTest {

    static Gateway gateway;
    static File home;
    static String url;
    /**
     * Changed by reloadTakesTheNewPasswordAndUrl, so later calls read the current value from this
     * field.
     */
    static String password = "secret";

    static void conf() throws IOException {
        TestHome.write(home, "config/rmi-listener.conf", "url=" + url + "\nusername=vasp\npassword=" + password + "\n");
    }

    @BeforeClass
    public static void start() throws Exception {
        // RMI on the loopback interface only
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Server sockets bind to loopback only; client sockets connect as asked.
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }
        });
        int port;
        port = TestHome.freePort();
        url = "rmi://127.0.0.1:" + port + "/gateway";
        home = TestHome.create();
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=vasp.RecordingTransport\n");
        conf();
        gateway = new Gateway();
        gateway.start();
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    /** The bound listener; start() binds it in a background thread. */
    static RMITransport lookup() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                // Retries for up to five seconds, since the binding happens on another thread
                // after start.
                return (RMITransport) Naming.lookup(url);
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    static ServiceResponse response(String content) {
        // A response whose receiver is 84900000001, sent from 8085 for service "sv".
        return (ServiceResponse) TcpMessageFactory.createResponse("sp", null, "sv", "8085", "84900000001", content);
    }

    /** Sends content with the given login, then one with the right login, and returns the first content routed. */
    static String sendAfter(String user, String pass, String content) throws Exception {
        // If this first send is refused, the "ok" sent next with the right login is the first
        // content routed.
        lookup().process(user, pass, response(content));
        lookup().process("vasp", password, response("ok"));
        return new String(((ServiceResponse) RecordingTransport.next()).getContent());
    }

    @Test
    public void rightLoginRoutesTheResponseWithGatewayRmi() throws Exception {
        ServiceResponse sent = response("hello");
        lookup().process("vasp", password, sent);
        ServiceResponse got = (ServiceResponse) RecordingTransport.next();
        // The listener stamps the gateway as "rmi" whatever the caller sent.
        assertEquals("rmi", got.getGateway());
        assertEquals(sent.getType(), got.getType());
        assertEquals(sent.length(), got.length());
        assertEquals(sent.getMessageId(), got.getMessageId());
        assertEquals(sent.getProvider() + sent.getServiceId() + sent.getSender() + sent.getReceiver(),
            got.getProvider() + got.getServiceId() + got.getSender() + got.getReceiver());
        // These fields are compared together, so a mismatch shows all four values side by side.
        assertEquals(sent.getRtn() + " " + sent.getContentLength() + " " + sent.getTime() + " " + sent.getSumMT(),
            got.getRtn() + " " + got.getContentLength() + " " + got.getTime() + " " + got.getSumMT());
        assertArrayEquals("hello".getBytes(), got.getContent());
        // The content must also be reachable by the field name "Content".
        assertArrayEquals("hello".getBytes(), (byte[]) got.get("Content"));
        assertEquals("84900000001", got.get("Receiver"));
    }

    @Test
    public void wrongLoginsAndRequestsAreIgnored() throws Exception {
        assertEquals("ok", sendAfter("vasp", "wrong", "bad password"));
        assertEquals("ok", sendAfter("other", password, "bad user"));
        // A request, not a response, is ignored even with the right login, so the next message
        // routed is "ok".
        lookup().process("vasp", password, TcpMessageFactory.createRequest("gw", "sv", "84900000001", "8085", "request"));
        lookup().process("vasp", password, response("ok"));
        assertEquals("ok", new String(((ServiceResponse) RecordingTransport.next()).getContent()));
    }

    @Test
    public void reloadTakesTheNewPasswordAndUrl() throws Exception {
        String old = password;
        String oldUrl = url;
        password = "changed";
        url = "rmi://127.0.0.1:" + TestHome.freePort() + "/gateway";
        conf();
        // Reload returns the same listener instance rather than a new one.
        assertSame(gateway.rmi, RmiLoader.loadConfig(gateway.rmi, gateway.queue));
        // The old password is now refused, so "ok" is routed first.
        assertEquals("ok", sendAfter("vasp", old, "old password"));
        try {
            // NotBoundException shows the reload unbound the old URL.
            Naming.lookup(oldUrl);
            fail("the old url is still bound");
        } catch (NotBoundException ex) {
        }
        // a listener whose binding is gone is bound again by the next reload
        Naming.unbind(url);
        // A new password forces the reload to act, and the rebind makes the lookup in sendAfter
        // succeed.
        password = "again";
        conf();
        RmiLoader.loadConfig(gateway.rmi, gateway.queue);
        assertEquals("ok", sendAfter("vasp", old, "old password"));
    }
}
