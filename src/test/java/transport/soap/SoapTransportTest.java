/*
 * Runs one gateway for the class with the SOAP transport on a free HTTP port, the TCP server on
 * another, and RecordingTransport. users.conf defines the SOAP user vasp2 and the TCP user vasp1,
 * and no services are configured. Tests post SOAP envelopes to /sms and check the reply text, the
 * message delivered to a bound TCP peer or recorded by RecordingTransport, the logging, and the
 * console output.
 */
package transport.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import transport.tcp.TcpServerTest;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.ServiceResponse;

import vasp.Gateway;
import vasp.RecordingTransport;
import vasp.TestHome;

public class SoapTransportTest {

    static Gateway gateway;
    static int port;
    static int tcpPort;

    @BeforeClass
    public static void start() throws Exception {
        File home = TestHome.create();
        port = TestHome.freePort();
        tcpPort = TestHome.freePort();
        TestHome.write(home, "config/http-listener.conf", "port=" + port + "\n");
        TestHome.write(home, "config/tcp-listener.conf", "port=" + tcpPort + "\nip=127.0.0.1\n");
        TestHome.write(home, "config/module.conf", "[transport]\njarfile=\nclassname=transport.soap.SoapTransportImpl\n"
            + "[transport]\njarfile=\nclassname=transport.tcp.TcpServer\n"
            + "[transport]\njarfile=\nclassname=vasp.RecordingTransport\n");
        TestHome.write(home, "config/users.conf", "[user]\nusername=vasp2\npassword=vasp2pass\ntype=soap\n"
            + "[user]\nusername=vasp1\npassword=vasp1pass\ntype=tcp\n");
        TestHome.write(home, "config/service.conf", "");
        gateway = new Gateway();
        gateway.start();
    }

    @AfterClass
    public static void stop() {
        gateway.destroy();
    }

    /** A call laid out as the README's example envelope; a null value leaves its parameter out. */
    static String envelope(String password, String method, String... values) {
        StringBuffer buf = new StringBuffer("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
            + "  <soapenv:Header>\n    <Authentication>\n      <Username>vasp2</Username>\n"
            + "      <Password>" + password + "</Password>\n    </Authentication>\n  </soapenv:Header>\n"
            + "  <soapenv:Body>\n    <" + method + ">\n");
        // values are read in this order and must hold at least four entries, one for each element
        // name.
        String[] names = {"Sender", "Receiver", "ServiceId", "Content"};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                buf.append("      <" + names[i] + ">" + values[i] + "</" + names[i] + ">\n");
            }
        }
        return buf.append("    </" + method + ">\n  </soapenv:Body>\n</soapenv:Envelope>\n").toString();
    }

    static String post(String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sms").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Every call, including the error cases, must be answered with HTTP 200.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void aValidCallIsRoutedToThePeerBoundForItsService() throws Exception {
        // The TCP peer binds as vasp1 for service 8088 first, so the SOAP call with ServiceId 8088
        // has a peer to be routed to.
        Socket peer = new Socket(InetAddress.getLoopbackAddress(), tcpPort);
        TcpServerTest.send(peer, new BoundRequest("8088", "vasp1", "vasp1pass"));
        assertEquals(0, ((BoundResponse) TcpServerTest.next(peer, 5000)).getRetn());
        String answer = post(envelope("vasp2pass", "sendSms", "8088", "84900000001", "8088", "hello"));
        ServiceResponse sms = (ServiceResponse) TcpServerTest.next(peer, 5000);
        peer.close();
        assertEquals("8088", sms.getSender());
        assertEquals("84900000001", sms.getReceiver());
        assertEquals("8088", sms.getServiceId());
        assertEquals("hello", new String(sms.getContent()));
        // The reply carries result 0 and the message id that the peer actually received.
        assertTrue(answer, answer.contains("<sendSmsResponse><result>0</result><messageid>" + sms.getMessageId()
            + "</messageid></sendSmsResponse>"));
    }

    @Test
    public void badCallsAreAnsweredAndQueueNothing() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("sms").addAppender(appender);
        // Cutting the envelope to 300 characters leaves malformed XML, which the server answers
        // with "Intenal Server Error" spelled as it returns it. The appender captures the "sms"
        // log to check that the password appears only masked as ***.
        assertEquals("Intenal Server Error", post(envelope("vasp2pass", "sendSms", "1", "2", "3", "x").substring(0, 300)));
        Logger.getLogger("sms").removeAppender(appender);
        assertTrue(log.toString(), log.toString().contains("<Password>***</Password>") && !log.toString().contains("vasp2pass"));
        assertEquals("username or password is invalid", post(envelope("wrong", "sendSms", "1", "2", "3", "x")));
        assertEquals("Intenal Server Error", post("not a soap envelope"));
        assertEquals("Intenal Server Error", post("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"));
        // A null Content leaves that element out, which gives a Client fault naming the missing
        // parameter.
        String fault = post(envelope("vasp2pass", "sendSms", "1", "2", "3", null));
        assertTrue(fault, fault.contains("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
            + "<faultstring>missing parameter content</faultstring></soapenv:Fault>"));
        fault = post(envelope("vasp2pass", "sendMms", "1", "2", "3", "x"));
        assertTrue(fault, fault.contains("<faultstring>unknown method sendMms</faultstring>"));
        // No peer is bound for service 3, so this last good call reaches RecordingTransport.
        // Finding it as the next recorded message shows the bad calls queued nothing.
        post(envelope("vasp2pass", "sendSms", "1", "2", "3", "after the bad calls"));
        assertEquals("after the bad calls", new String(((ServiceResponse) RecordingTransport.next()).getContent()));
    }

    @Test
    public void showVaspsListsTheHttpServer() {
        String text = gateway.exec("show vasps").getDescription();
        assertTrue(text, text.contains("----------------Http-----------------"));
        // No peer has connected over HTTP, so the Http section reports none.
        assertTrue(text, text.contains("no connected vasp"));
    }
}
