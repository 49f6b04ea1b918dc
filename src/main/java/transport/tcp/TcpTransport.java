/*
 * Forms the abstract base for one TCP connection, with two threads around a shared socket. connect
 * wraps the socket streams, and the TcpReceiver thread reads frames from in and calls back
 * onReceiverHeartBeat and onReceiverMessage, which passes accepted messages to the subclass's
 * process. Outgoing messages go through enTx into tx, and the TCPMessageSender thread takes them
 * out and writes them with sendTcpMessage, which the receiver thread also uses for heartbeats.
 * Subclasses supply process and onDisconnect, which is called on end of stream, on heartbeat
 * timeout and on a failed write.
 */
package transport.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

import transport.Transport;
import transport.message.Message;
import transport.message.Request;
import transport.message.Response;
import transport.message.ServiceMessage;
import transport.tcp.message.HeartBeat;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.TcpMessage;
import transport.tcp.message.UnBoundRequest;

import utils.BlockQueue;
import utils.ProcessThread;
import utils.Queue;
import utils.QueuingProcessorMX;

import vasp.messagelogger.ServiceLog;
import vasp.messagelogger.ServiceLogImpl;

// transport use to send and receive message
public abstract class TcpTransport extends QueuingProcessorMX implements Transport {
    protected ServiceLog molog;
    /**
     * Guarded by lock and copied into receiver by setConnected.
     */
    protected volatile boolean connected;
    protected boolean registed;
    protected String id;
    protected String sysId;
    protected Socket socket;
    protected DataOutputStream out;
    protected DataInputStream in;
    protected TcpReceiver receiver;
    private static int MAX_HEARBEAT = 10;
    /**
     * Counts heartbeats sent since one was last received; onReceiverHeartBeat resets it.
     */
    private int heartBeatCount;
    /**
     * Starts at 0, so the first checkHeartBeat call sends a heartbeat at once.
     */
    private long lastSentHeartBeatTime;
    /**
     * Counts received Request messages in onReceiverMessage.
     */
    protected volatile int numRequestMessage = 0;
    protected Object lock = new Object();
    /**
     * mo counts ServiceRequests taken from tx by the sender thread and wraps to 0 at
     * Integer.MAX_VALUE.
     */
    protected int mo,  mt;
    protected Queue tx = new BlockQueue();
    protected TCPMessageSender tcpSender = new TCPMessageSender();

    public TcpTransport(final String id, final Socket socket) {
        this(id, null, socket);
        molog = ServiceLogImpl.getServiceLog().getServiceLog("MoLog");
    }

    public TcpTransport(final String id, final String sysId, final Socket socket) {
        super(id);
        this.id = id;
        this.sysId = sysId;
        this.socket = socket;
        // Replaced by a logger named after sysId when setSysId is called.
        logger = Logger.getLogger(TcpTransport.class);
        queue = new BlockQueue();
        receiver = new TcpReceiver(this);
        receiver.setThreadName(id + "_receiver");
        molog = ServiceLogImpl.getServiceLog().getServiceLog("MoLog");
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
        // The receiver keeps its own flag, so once this is false it stops reading and only sleeps
        // and checks heartbeats.
        receiver.setConnected(connected);
    }

    protected void connect() {
        // disconnect sets socket to null, so after a disconnect this returns without doing
        // anything until a new socket is assigned.
        if (isConnected() || socket == null) {
            return;
        }
        try {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // If either stream could not be opened, the flag stays false and the receiver keeps
        // idling.
        if (in == null || out == null) {
            return;
        }
        setConnected(true);
    }

    protected void disconnect() {
        if (!isConnected()) {
            return;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        socket = null;
        setConnected(false);
    }

    @Override
    public void start() {
        logger.info("starting " + getIdString() + " ...");
        // The receiver only reads once connected, so the connection is opened before the threads
        // start.
        connect();
        receiver.start();
        tcpSender.start();
        logger.info(getIdString() + " is started");
    }

    public boolean isStopping() {
        return receiver.isStopping();
    }

    @Override
    public void stop() {
        logger.info("stopping " + getIdString() + " ...");
        receiver.stop();
        tcpSender.stop();
        disconnect();
        logger.info(getIdString() + " is stopped");
    }

    @Override
    public void restart() {
        disconnect();
        connect();
    }

    @Override
    public void destroy() {
        receiver.destroy();
        tcpSender.destroy();
        stop();
    }

    protected abstract void onDisconnect(UnBoundRequest request);

    protected abstract void process(TcpMessage msg);

    protected void onReceiverMessage(TcpMessage msg) {
        if (msg instanceof Request) {
            numRequestMessage++;
        }
        if ((msg instanceof Request) || (msg instanceof Response)) {
            ServiceMessage service = (ServiceMessage) msg;
            // Stamps this transport's id as the gateway, which isRequestFrom later compares
            // against.
            service.setGateway(getIdString());            
        }
        else{
            logger.info(msg.debugString());
        }
        // Service messages that arrive before registration are logged and dropped instead of
        // reaching process.
        if ((msg instanceof ServiceMessage) && !isRegisted()) {
            logger.info(msg.debugString());
            logger.info("transport is not registed, message is dropt now");
            return;
        }
        process(msg);
    }

    protected void checkHeartBeat() {
        // Called from the receiver loop, so at most one heartbeat goes out per 2000 ms however
        // often that loop runs.
        if ((System.currentTimeMillis() - lastSentHeartBeatTime) > 2000) {
            sendHeartBeat();
        }
    }

    protected void onReceiverHeartBeat(HeartBeat heartbeat) {
        heartBeatCount = 0;
    }

    @Override
    public String getIdString() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Messages that are not TcpMessage are ignored. Returns SUCCESS in every case.
     */
    @Override
    public int enTx(Message msg) {
        if (msg instanceof TcpMessage) {
            tx.enqueue(msg);
        }
        return SUCCESS;
    }

    private void sendHeartBeat() {
        heartBeatCount++;
        lastSentHeartBeatTime = System.currentTimeMillis();
        // With a silent peer, calls 1 to 9 each send a heartbeat about 2 s apart, and the tenth
        // call disconnects instead, roughly 18 s after the first. Any heartbeat received resets
        // the count.
        if (heartBeatCount >= MAX_HEARBEAT) {
            logger.warn("hearbeat timeout, restart connection now");
            heartBeatCount = 0;
            UnBoundRequest unbound = new UnBoundRequest(id, this);
            disconnect();
            onDisconnect(unbound);
        } else {
            // Sent directly rather than through tx, so heartbeats do not wait behind queued
            // messages.
            sendTcpMessage(new HeartBeat());
        }
    }

    /**
     * Returns SUCCESS when the frame was written and FAILURE when not connected or on failure. A
     * write failure calls onDisconnect but leaves the connected flag as it was.
     */
    public int sendTcpMessage(TcpMessage message) {
    	if (!isConnected()) {
            logger.warn("transport is not conneected, message couldn't not sent");
            return FAILURE;
        }
        try {
            byte[] b = StreamUtils.createMessageStream(message);
            // Locks on this so that frames written by the receiver and sender threads do not
            // interleave on out.
            synchronized(this){
	            out.write(b);
	            out.flush();
            }
            return SUCCESS;
        } catch (Exception e) {
            logger.error(e.getMessage());
            UnBoundRequest unbound = new UnBoundRequest(id, this);
            onDisconnect(unbound);
            return FAILURE;
        }
    }

    @Override
    public String getSysId() {
        return sysId;
    }

    @Override
    public boolean isRegisted() {
        return registed;
    }

    @Override
    public void setSysId(String sysId) {
        this.sysId = sysId;
        // Later log lines from this transport and its receiver go to the logger named sysId.
        logger = Logger.getLogger(sysId);
        receiver.setLogger(logger);
    }

    @Override
    public boolean isRequestFrom(ServiceMessage response) {
        // Matches the gateway id stamped by onReceiverMessage.
        return id.equals(response.getGateway());
    }

    public String getRemoteIP() {
        return socket.getInetAddress().getHostAddress();
    }


    // thread gui message tren stream out*
    class TCPMessageSender extends ProcessThread {

        public TCPMessageSender() {
            super("TCP-Message-Sender");
        }

        @Override
        protected void process() {
            if (tx == null) {
                return;
            }                        
            Object obj = tx.dequeue();
            if (obj instanceof TcpMessage) {
                // Each TcpMessage is written, but only ServiceRequests get the counter and status
                // handling below.
                int sendstatus = sendTcpMessage((TcpMessage) obj);
                if (obj instanceof ServiceRequest) {
                    ServiceRequest request = (ServiceRequest) obj;                    
                    // Counted whether or not the send succeeded.
                    mo++;
                    if (mo == Integer.MAX_VALUE) {
                        mo = 0;
                    }
                    int requestStatus = request.getStatus();
                    if (sendstatus == SUCCESS) {
                        // On success, a status with the RETRY_NORMAL bit set becomes
                        // RETRY_SUCESS, otherwise PROCESS_SUCESS. For example, RETRY_LAST (0x11)
                        // becomes RETRY_SUCESS. The new status is stored only when molog is set.
                        requestStatus = ((request.getStatus() & Message.RETRY_NORMAL)
                            == Message.RETRY_NORMAL) ? Message.RETRY_SUCESS : Message.PROCESS_SUCESS;
                        if(molog!=null){
                        	request.setStatus(requestStatus);
                        	molog.log(request);
                        }
                    }
                    else {
                        // On failure, UNPROCESS becomes RETRY_NORMAL, RETRY_LAST becomes
                        // RETRY_FAILURE, and any other status becomes RETRYING. These are stored
                        // even when molog is null.
                        if (requestStatus == Message.UNPROCESS) {
                            request.setStatus(Message.RETRY_NORMAL);
                        }
                        else if (requestStatus == Message.RETRY_LAST) {
                            request.setStatus(Message.RETRY_FAILURE);
                        }
                        else {
                            request.setStatus(Message.RETRYING);
                        }
                        if(molog!=null){
                        	molog.log(request);}
                    }
                }
            }
        }
    }
}
