/*
 * Checks that the TCP wire format carries each message type intact. Each message is framed, the
 * frame's markers and length are checked, and the body is decoded both by StreamUtils and by
 * TcpMessageFactory. The two decodes must agree with each other and with the original. It also
 * covers a body too short to decode and the fixed-width C strings of CByteBuffer.
 */
package transport.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import transport.message.ServiceMessage;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceForward;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.SubmitResponse;
import transport.tcp.message.TcpMessage;
import transport.tcp.message.UnBoundRequest;

public class WireProtocolTest {

    /** Frames the message, checks the markers and length, and decodes the body both ways. */
    private TcpMessage roundTrip(TcpMessage message) throws Exception {
        // A frame is a start marker int, a length int, the body and an end marker int, so it holds
        // 12 bytes more than the body.
        byte[] frame = StreamUtils.createMessageStream(message);
        AdvanceByteBuffer bb = new AdvanceByteBuffer(frame);
        // The end marker must be the trailing int. Start and length are then read at their
        // absolute offsets 0 and 4.
        assertEquals(StreamUtils.endMsg, bb.popInt());
        assertEquals(StreamUtils.startMsg, bb.getInt(0));
        int length = bb.getInt(4);
        // For example, a 30-byte frame must declare a length of 18, which puts the body at bytes 8
        // to 25.
        assertEquals(frame.length - 12, length);
        // Only the body is handed to the decoders, without markers or length.
        byte[] body = Arrays.copyOfRange(frame, 8, 8 + length);
        TcpMessage viaFactory = TcpMessageFactory.createMessage(body);
        TcpMessage decoded = StreamUtils.createMessage(body);
        // Both decoding paths must give the same text form, so neither can drift from the other.
        assertEquals(decoded.debugString(), viaFactory.debugString());
        assertEquals(message.getType(), decoded.getType());
        assertEquals(message.length(), decoded.length());
        return decoded;
    }

    /**
     * Compares the routing fields shared by every ServiceMessage. It also compares the value
     * looked up by the field name "Sender", so named access must agree with the getters.
     */
    private void assertFields(ServiceMessage a, ServiceMessage b) {
        assertEquals(a.getProvider(), b.getProvider());
        assertEquals(a.getGateway(), b.getGateway());
        assertEquals(a.getServiceId(), b.getServiceId());
        assertEquals(a.getSender(), b.getSender());
        assertEquals(a.getReceiver(), b.getReceiver());
        assertEquals(a.get("Sender"), b.get("Sender"));
    }

    @Test
    public void everyMessageTypeRoundTrips() throws Exception {
        assertTrue(roundTrip(new HeartBeat()) instanceof HeartBeat);

        BoundRequest bind = (BoundRequest) roundTrip(new BoundRequest("sv1", "user", "pass"));
        assertEquals("sv1", bind.getServiceId());
        assertEquals("user", bind.getUsername());
        assertEquals("pass", bind.getPassword());

        BoundResponse bound = (BoundResponse) roundTrip(new BoundResponse("sv1", 3));
        assertEquals("sv1", bound.getServiceId());
        assertEquals(3, bound.getRetn());

        // The arguments appear to be provider, gateway, session id, service id, sender, receiver
        // and content, judging by the getters checked below.
        ServiceRequest mo = new ServiceRequest("prov", "gw1", "77", "sv1", "84912345678", "8085", "REG news");
        ServiceRequest moBack = (ServiceRequest) roundTrip(mo);
        assertFields(mo, moBack);
        assertEquals("77", moBack.getSessionId());
        assertEquals("REG news", moBack.getContent());
        // The command is taken from the first word of the content, "REG".
        assertEquals("REG", moBack.getCommand().getIndentify());

        ServiceResponse mt = new ServiceResponse("prov", "gw1", "12", "77", "sv1", "8085", "84912345678", 0, 5, "hello".getBytes(), 2);
        ServiceResponse mtBack = (ServiceResponse) roundTrip(mt);
        assertFields(mt, mtBack);
        assertEquals("12", mtBack.getMessageId());
        assertEquals("77", mtBack.getSessionId());
        // A ServiceResponse carries its content as raw bytes, so the comparison is on arrays.
        assertArrayEquals("hello".getBytes(), mtBack.getContent());
        assertEquals(2, mtBack.getRtn());

        ServiceForward fw = new ServiceForward("prov", "gw1", "77", "sv1", "8085", "84912345678", "fw text");
        assertFields(fw, (ServiceForward) roundTrip(fw));

        DeliverReport dr = new DeliverReport("prov", "gw1", "12", "77", "sv1", "8085", "84912345678", 1);
        DeliverReport drBack = (DeliverReport) roundTrip(dr);
        assertFields(dr, drBack);
        assertEquals("12", drBack.getMessageId());

        SubmitResponse sr = new SubmitResponse("prov", "gw1", "12", "77", "sv1", "8085", "84912345678", 4);
        SubmitResponse srBack = (SubmitResponse) roundTrip(sr);
        assertFields(sr, srBack);
        assertEquals("12", srBack.getMessageId());

        // code 3 is not decoded
        byte[] unbind = new UnBoundRequest("sv1", null).toBytes();
        // The UnBoundRequest body is built with a null second argument, yet it decodes to null
        // rather than throwing.
        assertNull(StreamUtils.createMessage(unbind));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void aShortBindRequestFailsToDecode() throws Exception {
        // The body is too short for the fields its leading byte selects, so reading runs past its
        // end.
        StreamUtils.createMessage(new byte[]{1, 0, 0, 0, 0});
    }

    @Test
    public void cStringsArePaddedCutAndReadBack() throws Exception {
        CByteBuffer buf = new CByteBuffer();
        // Each string takes exactly the given width. Here "abc" fills 3 bytes and the rest of the
        // 6 is zero.
        buf.appendCString("abc", 6);
        // A string longer than the width is cut to width minus one bytes plus a zero: "abcdefgh"
        // in 4 becomes 'a','b','c',0.
        buf.appendCString("abcdefgh", 4);
        // A null string still takes its full width, written as zeros.
        buf.appendCString(null, 2);
        assertArrayEquals(new byte[]{'a', 'b', 'c', 0, 0, 0, 'a', 'b', 'c', 0, 0, 0}, buf.getBuffer());
        // Strings are read from the front with the same widths, so each read must repeat the width
        // used to write.
        assertEquals("abc", buf.removeCString(6));
        assertEquals("abc", buf.removeCString(4));
        // Two zero bytes read back as the empty string, not as null.
        assertEquals("", buf.removeCString(2));
    }
}
