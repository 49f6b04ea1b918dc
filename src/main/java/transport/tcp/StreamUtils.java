/*
 * Frames messages for the TCP stream and turns received bodies back into message objects. Each
 * frame is the start marker FD FD FD FD, a four-byte big-endian body length, the body from
 * toBytes, then the end marker FF FF FF FF, and TcpReceiver reads the same layout. The getCString
 * helpers decode a zero-terminated field and trim it.
 */
package transport.tcp;

import java.io.UnsupportedEncodingException;

import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceForward;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.SubmitResponse;
import transport.tcp.message.TcpMessage;

public class StreamUtils {

    public static final int startMsg = 0xFDFDFDFD;
    public static final int endMsg = 0xFFFFFFFF;
    /**
     * These are single marker bytes, used to scan the stream one byte at a time.
     */
    public static final byte bStart = (byte) 0xFD;
    public static final byte bEnd = (byte) 0xFF;

    public static byte[] createMessageStream(TcpMessage message) throws Exception {
        AdvanceByteBuffer buf = new AdvanceByteBuffer();
        buf.appendInt(startMsg);
        // The length comes from message.length() while the body comes from toBytes(), and the
        // reader trusts the length, so the two must agree. A 10-byte body makes a 22-byte frame
        // with length bytes 00 00 00 0A.
        buf.appendInt(message.length());
        buf.appendBytes(message.toBytes());
        buf.appendInt(endMsg);

        return buf.array();
    }

    public static TcpMessage createMessage(byte[] b) throws Exception {
        TcpMessage msg = null;
        // The first body byte selects the type. REQ_UNBOUND and unknown codes return null, and an
        // empty array throws. This mapping is repeated in TcpMessageFactory.createMessage, so keep
        // the two in step.
        byte nType = b[0];
        switch (nType) {
            case TcpMessage.HEARTBEAT:
                msg = new HeartBeat();
                break;
            case TcpMessage.REQ_BOUND:
                msg = new BoundRequest(b);
                break;
            case TcpMessage.RES_BOUND:
                msg = new BoundResponse(b);
                break;
            case TcpMessage.REQ_SERVICE:
                msg = new ServiceRequest(b);
                break;
            case TcpMessage.RES_SERVICE:
                msg = new ServiceResponse(b);
                break;
            case TcpMessage.FRW_SERVICE:
                msg = new ServiceForward(b);
                break;
            case TcpMessage.DLV_REPORT:
                msg = new DeliverReport(b);
                break;
            case TcpMessage.SBM_RESPONSE:
                msg = new SubmitResponse(b);
                break;
            default:
                break;
        }
        return msg;
    }

    public static String getCString(byte[] data, String charset) throws UnsupportedEncodingException {
        int end = data.length;
        // Stops at the first zero, or uses the whole array when there is none; 20 61 62 00 63
        // decodes " ab", which trims to "ab".
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                end = i;
                break;
            }
        }
        return new String(data, 0, end, charset).trim();
    }

    public static String getCString(byte[] data) {
        int end = data.length;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                end = i;
                break;
            }
        }
        // Same as the method above, but with the platform default charset.
        return new String(data, 0, end).trim();
    }
}
