/*
 * Runs a gateway whose transport is a real TCP server, with the MoLog and MtLog modules writing to
 * an in-memory HSQLDB. A peer connects over a socket, binds, sends a request, receives the echo
 * reply and receives a request the gateway pushes out. The test then polls the database until the
 * log rows appear. The database URL reaches the gateway only through an AES-encrypted connection
 * file named in database.conf. Other tests check the numeric max session id and the MoLog retry
 * settings exposed over JMX.
 */
package vasp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import transport.message.Request;
import transport.message.Response;
import transport.tcp.StreamUtils;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.TcpMessage;

import utils.Hex;

import vasp.listener.DefaultServiceListener;
import vasp.messagelogger.ServiceLogImpl;

/**
 * The [msglog] modules MoLog and MtLog in a gateway on an in-memory HSQLDB made from the shipped
 * schema.sql, with a TCP peer bound over a socket.
 */
public class MessageLogTest {

    public static class Echo extends DefaultServiceListener {
        public Response server(Request request) {
            return request.createResponse("echo:" + request.getContent());
        }
    }

    /**
     * Oracle syntax mode, so statements such as "select 1 from dual" in the config run on HSQLDB.
     */
    static final String URL = "jdbc:hsqldb:mem:logs;sql.syntax_ora=true";
    static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();
    static Gateway gateway;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        File home = TestHome.create();
        // The \A delimiter makes next() return the whole resource in one read.
        String schema = new Scanner(MessageLogTest.class.getResourceAsStream("/schema.sql"), "UTF-8")
            .useDelimiter("\\A").next();
        // Whole comment lines are removed first, so a ';' inside a comment cannot split a
        // statement.
        sql(schema.replaceAll("(?m)^--.*$", ""));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The gateway decrypts connection.dat to read the connection, user and password lines, so
        // they are written encrypted here.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode("736d7377732d67617465776179303031"), "AES"));
        File dat = new File(home, "config/connection.dat");
        Files.write(dat.toPath(), cipher.doFinal(("connection=" + URL + "\nusername=SA\npassword=\n").getBytes("UTF-8")));
        TestHome.write(home, "config/database.conf", "driver=org.hsqldb.jdbc.JDBCDriver\nconnection_file="
            + dat.getAbsolutePath() + "\nsqlcheck=select 1 from dual\npooling=true\n");
        port = TestHome.freePort();
        TestHome.write(home, "config/tcp-listener.conf", "port=" + port + "\nip=127.0.0.1\n");
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=transport.tcp.TcpServer\n"
            + "[msglog]\njarfile=\nclassname=vasp.messagelogger.MoLog\n"
            + "[msglog]\njarfile=\nclassname=vasp.messagelogger.MtLog\n");
        TestHome.write(home, "config/service.conf", "[service]\nname=echo\njarfile=\nclassname=vasp.MessageLogTest$Echo\n"
            + "instances=1\nparams=Receiver\nrule=Receiver == \"8085\"\n");
        // The retry values 3 and 500 are the ones retrySettingsOverJmx reads back.
        TestHome.write(home, "config/molog.conf", "insert_timeout=100\nmaxretry_time=3\nretry_duration=500\n");
        gateway = new Gateway();
        gateway.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.destroy();
        assertFalse(MBEANS.isRegistered(new ObjectName("smsws.gateway:type=MessageLogs,name=MoLog")));
    }

    /**
     * Runs a script statement by statement, split on ';'. Blank pieces, such as the one after a
     * final ';', are skipped.
     */
    static void sql(String script) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement st = c.createStatement()) {
            for (String s : script.split(";")) {
                if (s.trim().length() > 0) {
                    st.execute(s);
                }
            }
        }
    }

    /** The rows of a query, one line each with "|" between the columns, once there are n (10 s at most). */
    static String rows(String query, int n) throws Exception {
        // Log rows are written asynchronously, so the query is retried every 100 ms. After 10 s
        // the rows found so far are returned, and the caller's assertion shows what is missing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            StringBuffer buff = new StringBuffer();
            int count = 0;
            try (Connection c = DriverManager.getConnection(URL, "SA", ""); ResultSet rs = c.createStatement().executeQuery(query)) {
                for (; rs.next(); count++) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        buff.append(i > 1 ? "|" : "").append(rs.getString(i));
                    }
                    buff.append("\n");
                }
            }
            if (count >= n || System.currentTimeMillis() > end) {
                return buff.toString();
            }
            Thread.sleep(100);
        }
    }

    static void send(Socket s, TcpMessage message) throws Exception {
        s.getOutputStream().write(StreamUtils.createMessageStream(message));
    }

    /** The next frame that is not a heartbeat. */
    static TcpMessage next(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        while (true) {
            // Each frame is start marker, length, body and end marker. The markers are read and
            // ignored.
            in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            in.readInt();
            TcpMessage msg = StreamUtils.createMessage(body);
            // The server may interleave heartbeats with replies, so they are skipped.
            if (!(msg instanceof HeartBeat)) {
                return msg;
            }
        }
    }

    @Test
    public void routedMoAndMtAndSentRequestsAreRows() throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            send(s, new BoundRequest("sv1", "vasp1", "vasp1pass"));
            // Waits for the bind reply before sending, since the request is served only on a bound
            // connection.
            next(s);
            send(s, new ServiceRequest("cp", "peer", "7", "sv1", "84900000001", "8085", "hi"));
            next(s);
            // A request the gateway sends itself, which must reach the peer and also be logged.
            gateway.transport.enTx(new ServiceRequest("cp", "gw", "8", "sv1", "84900000002", "8085", "push"));
            assertEquals("push", ((ServiceRequest) next(s)).getContent());
        }
        // Rows are grouped with a count, so a message logged twice would show a count of 2 instead
        // of 1.
        String columns = "select sessionid, serviceid, sender, receiver, content, status, gateway, count(msgtime) from ";
        // "content is not null" leaves out the rows that maxSessionIdIsNumeric inserts with only a
        // session id.
        String where = " where content is not null group by sessionid, serviceid, sender, receiver, content, status, gateway"
            + " order by sessionid";
        // The peer's request is logged with status 0 and gateway tcp-1. The pushed request keeps
        // its own gateway "gw" and is logged with status 2.
        assertEquals("7|sv1|84900000001|8085|hi|0|tcp-1|1\n8|sv1|84900000002|8085|push|2|gw|1\n",
            rows(columns + "mo_log" + where, 2));
        // The echo reply swaps sender and receiver and keeps session 7.
        assertEquals("7|sv1|8085|84900000001|echo:hi|0|tcp-1|1\n", rows(columns + "mt_log" + where, 1));
    }

    @Test
    public void maxSessionIdIsNumeric() throws Exception {
        // As strings '9' sorts above '10', so the answer 10 shows the maximum is taken
        // numerically.
        sql("insert into mo_log (sessionid) values ('9');insert into mo_log (sessionid) values ('10')");
        assertEquals(10, ServiceLogImpl.getServiceLog().getMaxSessionId());
    }

    @Test
    public void retrySettingsOverJmx() throws Exception {
        ObjectName mo = new ObjectName("smsws.gateway:type=MessageLogs,name=MoLog");
        assertEquals(3, MBEANS.getAttribute(mo, "MaxRetryRecord"));
        assertEquals(500, MBEANS.getAttribute(mo, "RetryDuration"));
        // Setting over JMX must change the values the getters return, not only the file.
        MBEANS.setAttribute(mo, new Attribute("MaxRetryRecord", 7));
        MBEANS.setAttribute(mo, new Attribute("RetryDuration", 900));
        assertEquals(7, MBEANS.getAttribute(mo, "MaxRetryRecord"));
        assertEquals(900, MBEANS.getAttribute(mo, "RetryDuration"));
        // MtLog has its own MaxRetryRecord of 5, independent of the MoLog values just changed.
        assertEquals(5, MBEANS.getAttribute(new ObjectName("smsws.gateway:type=MessageLogs,name=MtLog"), "MaxRetryRecord"));
    }
}
