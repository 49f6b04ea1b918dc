/*
 * Runs one gateway with TcpServer on a free loopback port, the Events module and an echo service
 * for receiver 8085. Tests open raw sockets, send framed TcpMessages with send, read replies with
 * next, bind as vasp1 and find peers in the "show vasps" table. The Events module copies each
 * NotifyMessage's debugString into the shared notified queue, and notified() waits for a given
 * text there. send and next are public so SoapTransportTest can reuse them.
 */
package transport.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import event.EventInterface;

import transport.ServerTransportImpl;
import transport.message.Message;
import transport.message.NotifyMessage;
import transport.message.Request;
import transport.message.Response;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.TcpMessage;

import utils.BlockQueue;
import utils.Queue;

import vasp.Gateway;
import vasp.TestHome;
import vasp.VaspAuthenticator;
import vasp.listener.DefaultServiceListener;

public class TcpServerTest {

    /**
     * Echo increments this on gateway threads while tests read it, hence volatile.
     */
    public static volatile int served;

    public static class Echo extends DefaultServiceListener {
        public Response server(Request request) {
            served++;
            return request.createResponse("echo:" + request.getContent());
        }
    }

    /**
     * Shared by all tests; notified() dequeues entries until one matches, so the entries before it
     * are discarded.
     */
    public static final BlockQueue notified = new BlockQueue();

    public static class Events implements EventInterface {
        public void onEvent(Message message) {
            if (message instanceof NotifyMessage) {
                notified.enqueue(message.debugString());
            }
        }
        /**
         * The queue is ignored: this module only records notifications.
         */
        public void setQueue(Queue queue) { }
        public String getInfor() { return "events"; }
        public String getName() { return "events"; }
        public void reload() { }
        public void destroy() { }
    }

    static Gateway gateway;
    static File home;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        home = TestHome.create();
        port = TestHome.freePort();
        TestHome.write(home, "config/tcp-listener.conf", "port=" + port + "\nip=127.0.0.1\n");
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=transport.tcp.TcpServer\n"
            + "[event]\njarfile=\nclassname=transport.tcp.TcpServerTest$Events\n");
        TestHome.write(home, "config/service.conf", "[service]\nname=echo\njarfile=\n"
            + "classname=transport.tcp.TcpServerTest$Echo\ninstances=1\nparams=Receiver\nrule=Receiver == \"8085\"\n");
        gateway = new Gateway();
        gateway.start();
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    static Socket connect() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port);
    }

    public static void send(Socket s, TcpMessage message) throws Exception {
        s.getOutputStream().write(StreamUtils.createMessageStream(message));
        s.getOutputStream().flush();
    }

    /** The next frame that is not a heartbeat within ms, or null. */
    public static TcpMessage next(Socket s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        DataInputStream in = new DataInputStream(s.getInputStream());
        try {
            while (System.currentTimeMillis() < end) {
                // The timeout is reset to the time left before each frame, at least 1 ms, because
                // 0 would mean waiting forever; a timeout ends the wait with null.
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                // A frame is a startMsg int, the body length, the body bytes and an endMsg int;
                // heartbeat frames are skipped.
                assertEquals(StreamUtils.startMsg, in.readInt());
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                assertEquals(StreamUtils.endMsg, in.readInt());
                TcpMessage msg = StreamUtils.createMessage(body);
                if (!(msg instanceof HeartBeat)) {
                    return msg;
                }
            }
        } catch (SocketTimeoutException ex) {
        }
        return null;
    }

    static ServiceRequest mo(String serviceId, String text) {
        // An MO from 84900000001 to 8085, which matches the echo service's rule.
        return new ServiceRequest("cp", "peer", "-1", serviceId, "84900000001", "8085", text);
    }

    static int bind(Socket s, String serviceId, String password) throws Exception {
        send(s, new BoundRequest(serviceId, "vasp1", password));
        // The bound reply must arrive within 5 s and echo serviceId; any other frame type fails
        // the cast.
        BoundResponse response = (BoundResponse) next(s, 5000);
        assertEquals(serviceId, response.getServiceId());
        return response.getRetn();
    }

    /** Waits up to 5 s for the event module to be told text. */
    static boolean notified(String text) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Polls until the text appears or 5 s pass.
            if (text.equals(notified.dequeue())) {
                return true;
            }
        }
        return false;
    }

    /** The id of the peer bound for serviceId in "show vasps", or null. */
    static String peerId(String serviceId) {
        // Rows are split at CRLF. A bound TCP peer's row has exactly three columns: its id, its
        // service id and "tcp".
        for (String row : gateway.exec("show vasps").getDescription().split("\r\n")) {
            String[] cols = row.trim().split(" +");
            if (cols.length == 3 && cols[1].equals(serviceId) && cols[2].equals("tcp")) {
                return cols[0];
            }
        }
        return null;
    }

    @Test
    public void badPasswordIsRefusedAndItsRequestsAreNotRouted() throws Exception {
        int before = served;
        try (Socket s = connect()) {
            assertEquals(TcpMessage.BOUND_ERROR_INVALID_ACCOUNT, bind(s, "bad", "wrong"));
            send(s, mo("bad", "hi"));
            // After a refused bind, the MO gets no answer within 1.5 s and Echo's served count
            // stays unchanged.
            assertNull(next(s, 1500));
            assertEquals(before, served);
            assertNull(peerId("bad"));
        }
    }

    @Test
    public void boundPeerGetsServiceAnswersAndMts() throws Exception {
        try (Socket s = connect()) {
            assertEquals(TcpMessage.BOUND_SUCESS, bind(s, "sv1", "vasp1pass"));
            // Binding a second time on the same socket returns the already-bound code.
            assertEquals(TcpMessage.BOUND_ERROR_ALREADY_BOUND, bind(s, "sv1", "vasp1pass"));
            assertTrue(notified("Notify (Module=TcpServer, Name=sv1, State=connected)"));

            send(s, mo("sv1", "hi"));
            ServiceResponse answer = (ServiceResponse) next(s, 5000);
            assertEquals("echo:hi", new String(answer.getContent()));
            assertEquals("84900000001", answer.getReceiver());

            // An MT for service sv1 from inside the gateway is delivered to the peer bound for
            // sv1.
            gateway.process(TcpMessageFactory.createResponse(null, null, "sv1", "8085", "84900000002", "news"));
            ServiceResponse mt = (ServiceResponse) next(s, 5000);
            assertEquals("news", new String(mt.getContent()));
            assertEquals("84900000002", mt.getReceiver());

            String id = peerId("sv1");
            assertTrue(gateway.exec("show vasp " + id).getDescription().contains("sv1"));
        }
    }

    @Test
    public void stopVaspAndAClosedSocketDropThePeer() throws Exception {
        Socket s = connect();
        assertEquals(TcpMessage.BOUND_SUCESS, bind(s, "sv2", "vasp1pass"));
        String id = peerId("sv2");
        // "stop vasp" closes the peer's socket, so the reads below must reach end of stream (-1)
        // within 3 s, and a second stop finds no such peer.
        assertEquals(id + " is stopped", gateway.exec("stop vasp " + id).getDescription());
        assertNull(peerId("sv2"));
        s.setSoTimeout(3000);
        int b = 0;
        long end = System.currentTimeMillis() + 3000;
        while (b != -1 && System.currentTimeMillis() < end) {
            b = s.getInputStream().read();
        }
        assertEquals(-1, b);
        assertEquals("vasp name not found", gateway.exec("stop vasp " + id).getDescription());
        s.close();

        Socket other = connect();
        assertEquals(TcpMessage.BOUND_SUCESS, bind(other, "sv3", "vasp1pass"));
        other.close();
        // the end of the stream drops the peer at once, not at a later heartbeat
        end = System.currentTimeMillis() + 1000;
        while (peerId("sv3") != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNull(peerId("sv3"));
        assertTrue(notified("Notify (Module=TcpServer, Name=sv2, State=disconnected)"));
        assertTrue(notified("Notify (Module=TcpServer, Name=sv3, State=disconnected)"));
    }

    @Test
    public void aServerLoadedByReloadGetsTheQueueAndTheLogins() throws Exception {
        int second = TestHome.freePort();
        TestHome.write(home, "config/tcp-listener.conf", "port=" + second + "\nip=127.0.0.1\n");
        // module.conf is empty when ServerTransportImpl is built, so the only TcpServer is the one
        // the reload loads from the rewritten file on the second port.
        TestHome.write(home, "config/module.conf", "");
        BlockQueue rx = new BlockQueue();
        ServerTransportImpl transports = new ServerTransportImpl(rx, new VaspAuthenticator());
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=transport.tcp.TcpServer\n");
        transports.reload();
        transports.start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), second)) {
            assertEquals(TcpMessage.BOUND_ERROR_INVALID_ACCOUNT, bind(s, "sv4", "wrong"));
            assertEquals(TcpMessage.BOUND_SUCESS, bind(s, "sv4", "vasp1pass"));
            // The connected notification lands on rx, which proves the reloaded server was given
            // this queue and the authenticator that accepted vasp1.
            assertEquals("Notify (Module=TcpServer, Name=sv4, State=connected)", ((Message) rx.dequeue()).debugString());
        } finally {
            transports.destroy();
        }
    }
}
