/*
 * Runs one gateway for the whole class from a temporary home whose config loads
 * RecordingTransport, two event modules (SmsWarning and SmtpReport) and an echo service for 8085.
 * A loopback ServerSocket, answered by serveMail, receives SmtpReport's mail. The tests share the
 * gateway and RecordingTransport's queue, so each test reads, in order, the MTs its own steps
 * caused. Tests feed notifications through gateway.process or straight into events().onEvent,
 * rewrite config files and apply them with the "reload event" console command.
 */
package event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import transport.message.NotifyMessage;
import transport.message.Request;
import transport.message.Response;
import transport.tcp.TcpMessageFactory;
import transport.tcp.message.ServiceResponse;

import vasp.Gateway;
import vasp.RecordingTransport;
import vasp.TestHome;
import vasp.listener.DefaultServiceListener;

public class EventsTest {

    /**
     * Named in service.conf as event.EventsTest$Echo; it answers every request with "echo:" plus
     * its content, and that exchange is the traffic the mail report counts.
     */
    public static class Echo extends DefaultServiceListener {
        public Response server(Request request) {
            return request.createResponse("echo:" + request.getContent());
        }
    }

    /**
     * Exposes the gateway's events field so tests can call onEvent directly and scan its module
     * list.
     */
    static class G extends Gateway {
        EventImpl events() {
            return events;
        }
    }

    static G gateway;
    static File home;
    static ServerSocket smtp;

    /**
     * Builds sms-warning.conf: sender 8085, two receivers separated by ", ", watched module
     * tcpserver and the hour window; warning(0, 23) covers every hour of the day.
     */
    static String warning(int minHour, int maxHour) {
        return "sender=8085\nreceiver=84900000001, 84900000002\nmodule=tcpserver\nmin_hour=" + minHour
            + "\nmax_hour=" + maxHour + "\n";
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.viettel.mmserver.agent.ip", "127.0.0.1");
        home = TestHome.create();
        // Port 0 asks for any free port with a backlog of 1; that port is written into mailurl
        // below.
        smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=vasp.RecordingTransport\n"
            + "[event]\njarfile=\nclassname=event.SmsWarning\n[event]\njarfile=\nclassname=event.SmtpReport\n");
        TestHome.write(home, "config/service.conf", "[service]\nname=echo\njarfile=\nclassname=event.EventsTest$Echo\n"
            + "instances=1\nparams=Receiver\nrule=Receiver == \"8085\"\n");
        TestHome.write(home, "config/sms-warning.conf", warning(0, 23));
        // frequency 60: the report thread mails nothing while the test runs
        TestHome.write(home, "config/smtp-report.conf", "mailurl=smtp://127.0.0.1:" + smtp.getLocalPort()
            + "\nsender=gw@localhost\nreceiver=r1@localhost,r2@localhost,r3@localhost,r4@localhost,r5@localhost\n"
            + "subject=traffic\nfrequency=60\nmin_hour=0\nmax_hour=23\n");
        gateway = new G();
        gateway.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.destroy();
        smtp.close();
    }

    static void assertWarning(String receiver, String text) {
        ServiceResponse mt = (ServiceResponse) RecordingTransport.next();
        assertEquals("8085", mt.getServiceId());
        assertEquals(receiver, mt.getReceiver());
        assertEquals("[SMSGW:127.0.0.1] " + text, new String(mt.getContent()));
    }

    @Test
    public void watchedNotificationInsideTheWindowIsAnMtToEachReceiver() throws Exception {
        gateway.process(new NotifyMessage("TcpServer", "sv2", "disconnected"));
        assertWarning("84900000001", "sv2 disconnected");
        assertWarning("84900000002", "sv2 disconnected");

        // Setting both bounds to (hour + 2) % 24 leaves a one-hour window that excludes the
        // current hour; at 22h, for example, both bounds become 0.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        TestHome.write(home, "config/sms-warning.conf", warning((hour + 2) % 24, (hour + 2) % 24));
        assertEquals("event module has been reloaded", gateway.exec("reload event").getDescription());
        // The reloaded module reports the new bound, which proves the reload read the rewritten
        // file.
        assertTrue(gateway.exec("show event SmsWarning").getDescription().contains("Min_Hour = " + (hour + 2) % 24));
        // sv3 arrives while the current hour is outside the window, so it must produce no MT.
        gateway.events().onEvent(new NotifyMessage("TcpServer", "sv3", "disconnected"));

        TestHome.write(home, "config/sms-warning.conf", warning(0, 23));
        gateway.exec("reload event");
        // The watched module tcpserver matches TcpServer but not SoapTransport, so sv4 must
        // produce no MT either.
        gateway.events().onEvent(new NotifyMessage("SoapTransport", "sv4", "disconnected"));
        gateway.events().onEvent(new NotifyMessage("TcpServer", "sv5", "connected"));
        // the first MT after the reload is sv5's: sv3 (outside the window) and sv4 (unwatched) made none
        assertWarning("84900000001", "sv5 connected");
    }

    @Test
    public void consoleShowsAndReloadsTheEventModules() throws Exception {
        String list = gateway.exec("show events").getDescription();
        assertTrue(list.contains("SmsWarning") && list.contains("SmtpReport"));
        assertTrue(gateway.exec("show event SmtpReport").getDescription().contains("Frequency = 60"));
        // Module names are matched case-sensitively, so lower-case smtpreport is refused.
        assertEquals("invalid event module name", gateway.exec("show event smtpreport").getDescription());

        // a module that a reload loads anew gets the gateway's queue too
        String conf = new String(Files.readAllBytes(new File(home, "config/module.conf").toPath()));
        // Replacing SmsWarning with SmtpReport makes module.conf list SmtpReport twice. After the
        // reload SmsWarning is gone; restoring the file and reloading loads it anew, and sv6's two
        // MTs prove the new instance was given the queue.
        TestHome.write(home, "config/module.conf", conf.replace("event.SmsWarning", "event.SmtpReport"));
        gateway.exec("reload event");
        assertFalse(gateway.exec("show events").getDescription().contains("SmsWarning"));
        TestHome.write(home, "config/module.conf", conf);
        gateway.exec("reload event");
        gateway.process(new NotifyMessage("TcpServer", "sv6", "connected"));
        assertWarning("84900000001", "sv6 connected");
        assertWarning("84900000002", "sv6 connected");
    }

    /** Answers one SMTP session; returns the DATA text, and the RCPT TO addresses in rcpt. */
    static String serveMail(ServerSocket smtp, List<String> rcpt) throws Exception {
        try (Socket s = smtp.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
            OutputStream out = s.getOutputStream();
            // The greeting goes first because an SMTP client waits for a 220 line before sending
            // any command.
            out.write("220 test\r\n".getBytes());
            StringBuffer data = new StringBuffer();
            String line;
            while ((line = in.readLine()) != null && !line.equalsIgnoreCase("QUIT")) {
                if (line.toUpperCase().startsWith("RCPT TO:")) {
                    // substring(8) drops the eight characters of "RCPT TO:" and keeps the
                    // angle-bracketed address.
                    rcpt.add(line.substring(8).trim());
                } else if (line.equalsIgnoreCase("DATA")) {
                    out.write("354 go on\r\n".getBytes());
                    // DATA lines are collected until a line holding only ".", which ends the
                    // message.
                    while (!(line = in.readLine()).equals(".")) {
                        data.append(line).append("\n");
                    }
                }
                // Every command gets 250, and so does the end of DATA after the 354; QUIT ends the
                // loop without a reply.
                out.write("250 ok\r\n".getBytes());
            }
            return data.toString();
        }
    }

    @Test
    public void servedTrafficIsCountedAndMailed() throws Exception {
        SmtpReport report = null;
        // Finds the SmtpReport instance among the loaded modules; report stays null if none was
        // loaded.
        for (EventInterface module : gateway.events().modules) {
            if (module instanceof SmtpReport) {
                report = (SmtpReport) module;
            }
        }
        // An MO from 84900000001 to 8085 is served by Echo, giving one MO and one MT for the echo
        // service.
        gateway.process(TcpMessageFactory.createRequest("gw", "sv", "84900000001", "8085", "hi"));
        assertEquals("echo:hi", new String(((ServiceResponse) RecordingTransport.next()).getContent()));
        gateway.process(new EventMessage(1, "8088", "soap mt"));
        long end = System.currentTimeMillis() + 5000;
        // The counting runs asynchronously, so the test polls every 50 ms until two report rows
        // exist and their MT counts add up to at least 2, failing after 5 s.
        while (report.reports.size() < 2 || report.reports.get(0).mt + report.reports.get(1).mt < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        final List<String> rcpt = new Vector<String>();
        String data = report(report, smtp, rcpt);
        // All five configured receivers must be RCPT recipients, in config order.
        assertEquals(Arrays.asList("<r1@localhost>", "<r2@localhost>", "<r3@localhost>", "<r4@localhost>",
            "<r5@localhost>"), rcpt);
        assertTrue(data, data.contains("r3@localhost") && !data.contains("r4@") && !data.contains("r5@"));
        assertTrue(data, data.matches("(?s).*Subject: traffic .*"));
        // The echo row must show MO 1 and MT 1; the 8088 row, from the EventMessage, must show MO
        // 0 and MT 1.
        assertTrue(data, data.matches("(?s).*\n +\\d+smsws.vasp:type=echo +1 +1 *\n.*"));
        assertTrue(data, data.matches("(?s).*\n +\\d+8088 +0 +1 *\n.*"));
        // Mailing the table empties report.reports.
        assertTrue(report.reports.isEmpty());
        assertFalse(data.contains("Bcc"));

        // a reload takes a new mail url
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String conf = new String(Files.readAllBytes(new File(home, "config/smtp-report.conf").toPath()));
            // Points mailurl at the second socket's port; after the reload the same SmtpReport
            // instance must mail there.
            TestHome.write(home, "config/smtp-report.conf", conf.replace(":" + smtp.getLocalPort(), ":" + other.getLocalPort()));
            gateway.exec("reload event");
            assertTrue(report(report, other, new Vector<String>()).contains("Subject: traffic"));
        }
    }

    /** Has report mail its table, which smtp must take within 5 s; returns the DATA text. */
    static String report(final SmtpReport report, ServerSocket smtp, List<String> rcpt) throws Exception {
        // report() runs on its own thread because serveMail blocks this one in accept. The 5 s
        // socket timeout makes accept fail instead of hanging if no mail comes.
        new Thread() {
            public void run() {
                report.report();
            }
        }.start();
        smtp.setSoTimeout(5000);
        return serveMail(smtp, rcpt);
    }
}
