/*
 * Runs as the transport's reading thread. Each process() call reads one frame from transport.in,
 * checks its start and end markers, decodes the body with StreamUtils.createMessage and routes it,
 * sending heartbeats to onReceiverHeartBeat and everything else to onReceiverMessage. Its
 * connected flag is set by TcpTransport.setConnected. It also calls transport.checkHeartBeat, so
 * outgoing heartbeats are sent from this thread.
 */
package transport.tcp;

import java.io.EOFException;
import java.io.IOException;

import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.TcpMessage;
import transport.tcp.message.UnBoundRequest;

import utils.ProcessThread;

public class TcpReceiver extends ProcessThread {

    public static final int MAX_DATA = 4096;
    private TcpTransport transport;
    private byte bStart;
    private byte bEnd;
    private boolean connected;

    public TcpReceiver(TcpTransport transport) {
        super(transport.getIdString() + "_receiver");
        this.transport = transport;
        bStart = StreamUtils.bStart;
        bEnd = StreamUtils.bEnd;
    }

    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    public void setConnected(boolean connected) {
        synchronized (lock) {
            this.connected = connected;
        }
    }

    /**
     * While disconnected, each call sleeps 50 ms and still drives the heartbeat check. The end of
     * the stream disconnects the transport; every other exception is swallowed, so a failed read
     * only ends this call.
     */
    @Override
    public void process() {
        try {
            if (!isConnected()) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                transport.checkHeartBeat();
                return;
            }
            startMessage();
            int length = transport.in.readInt();
            // An oversized length drops the frame without reading its body, and the next call
            // scans those body bytes for a start marker. A negative length throws
            // NegativeArraySizeException, which the RuntimeException handler swallows.
            if (length > MAX_DATA) {
                return;
            }
            byte[] buf = new byte[length];
            for (int i = 0; i < buf.length; ) {
                buf[i++] = transport.in.readByte();
            }
            // If the four bytes after the body are not all FF, the body is discarded.
            if (isEndMessage(bEnd)) {
                TcpMessage msg = StreamUtils.createMessage(buf);
                process(msg);
            }
        } catch (RuntimeException  e) {
        } catch (EOFException e) {
            // the peer closed the link
            transport.disconnect();
            transport.onDisconnect(new UnBoundRequest(transport.getIdString(), transport));
        } catch (Exception e) {
        }
        transport.checkHeartBeat();
    }

    private void startMessage() throws IOException {
        byte b;
        byte compare = bStart;
        boolean startMsg = false;
        while (!startMsg) {
            b = transport.in.readByte();
            // Skips to the next FD, and isStartMessage then needs three more. On a miss, scanning
            // resumes after the byte that broke the run, so in FD FD 00 FD FD FD FD the marker
            // after 00 is found.
            while (b != compare) {
                b = transport.in.readByte();
            }
            startMsg = isStartMessage(compare);
        }
    }

    private boolean isStartMessage(byte compare) throws IOException {
        byte b;
        int i = 1;
        do {
            b = transport.in.readByte();
            i++;
        } while (b == compare && i < 4);
        // The byte already read counts as the first, so i reaches 4 only after three more matching
        // bytes.
        return (i == 4 && b == compare);
    }

    private boolean isEndMessage(byte compare) throws IOException {
        byte b = transport.in.readByte();
        int i = 1;
        while (b == compare && i < 4) {
            b = transport.in.readByte();
            i++;
        }
        return (i == 4 && b == compare);
    }

    protected void process(TcpMessage msg) {
        if (msg instanceof HeartBeat) {
            transport.onReceiverHeartBeat((HeartBeat) msg);
        } else {
            if (msg instanceof ServiceResponse) {
                ServiceResponse msgResponse = (ServiceResponse) msg;
                msgResponse.setIPSent(transport.getRemoteIP());
            }
            transport.onReceiverMessage(msg);
        }
    }
}
