/*
 * Accepts gateway peers on every configured port and keeps them in a shared list that routing,
 * commands and shutdown all read. reload reads the ports and bind address from the config file.
 * start opens one server socket per port and runs process in the thread loop, which polls each
 * socket in turn with a short accept timeout. Each accepted socket becomes a TcpPeer wired to the
 * current receiver queue and authenticator. enTx picks a peer for each outbound message, and drop,
 * whether reached from the peer, a stop command or stop, removes the peer and queues a
 * disconnected notice for a bound one.
 */
package transport.tcp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.management.JMException;

import transport.AuthenticatedServerTransport;
import transport.Listener;
import transport.message.Message;
import transport.message.NotifyMessage;
import transport.message.ServiceMessage;

import utils.Config;
import utils.ProcessThread;
import utils.Queue;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.GwAuthenticator;
import vasp.utils.CommandUtils;
import vasp.utils.ConfigLoader;

/**
 * Listens on the ports of tcp-listener.conf and serves each accepted gateway peer as a TcpPeer.
 */
public class TcpServer extends ProcessThread implements AuthenticatedServerTransport, Listener, Commandable {

    protected String sysId = "TcpServer";
    /**
     * Filled by reload and read by start and getInfor.
     */
    protected int[] port = new int[0];
    protected String ip;
    protected ServerSocket[] servers = new ServerSocket[0];
    /**
     * Used from several threads; most loops iterate over a copied array so peers can be added or
     * dropped meanwhile.
     */
    protected Vector<TcpPeer> peers = new Vector<TcpPeer>();
    protected Queue rx;
    protected GwAuthenticator authen;
    /**
     * Numbers the peer ids tcp-1, tcp-2 and so on; only the accept loop increments it.
     */
    protected int count;

    public TcpServer() {
        super("TcpServer");
        try {
            registerAgent("smsws.vasp:type=TcpServer");
        } catch (JMException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // The config is read here, so a new server knows its ports before start.
        reload();
    }

    /**
     * Takes effect on the next start.
     */
    @Override
    public void reload() {
        String configFile = Config.getConfigDir() + File.separator + "tcp-listener.conf";
        logger.info("tcp listener load config from:" + configFile);
        Vector<Integer> v = new Vector<Integer>();
        // Reset first, so a file without an ip line binds all local addresses.
        ip = null;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(configFile));
            String s;
            while ((s = ConfigLoader.read(r)) != null) {
                // A port line whose value comes back as 0 adds no port.
                if (s.startsWith("port") && ConfigLoader.getValue(s, 0) != 0) {
                    v.add(ConfigLoader.getValue(s, 0));
                } else if (s.startsWith("ip")) {
                    ip = s.substring(s.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            // On a read failure the ports read so far are still kept below.
            logger.error(e.getMessage(), e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }
        port = new int[v.size()];
        for (int i = 0; i < v.size(); i++) {
            port[i] = v.elementAt(i);
        }
    }

    @Override
    public synchronized void start() {
        // start does nothing while the thread field is set.
        if (thread != null) {
            return;
        }
        Vector<ServerSocket> v = new Vector<ServerSocket>();
        for (int p : port) {
            try {
                // Backlog of 50; an empty or missing ip binds all local addresses.
                ServerSocket server = new ServerSocket(p, 50, ip == null || ip.length() == 0 ? null
                    : InetAddress.getByName(ip));
                // accept returns now and then, so that every port gets its turn
                server.setSoTimeout(200);
                v.add(server);
                logger.info("tcp listener is started in port " + p);
            } catch (IOException ex) {
                // A port that fails to open is logged and skipped, and the other ports still open.
                logger.error(ex.getMessage(), ex);
            }
        }
        servers = v.toArray(new ServerSocket[v.size()]);
        // With no port open, no thread starts.
        if (servers.length > 0) {
            super.start();
        }
    }

    @Override
    protected void process() {
        for (ServerSocket server : servers) {
            try {
                Socket socket = server.accept();
                // the receiver's read returns each second, so that it can send heartbeats
                socket.setSoTimeout(1000);
                // The id comes from ++count, so the first peer is tcp-1.
                TcpPeer peer = new TcpPeer("tcp-" + (++count), socket, this);
                peer.setReceiverQueue(rx);
                peer.setAuthen(authen);
                peers.add(peer);
                logger.info(peer.getIdString() + " is connected from " + peer.getRemoteIP());
                peer.start();
            } catch (SocketTimeoutException ex) {
            } catch (IOException ex) {
                // Closing the sockets in stop makes accept throw; that error is not logged while
                // stopping.
                if (!isStopping()) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Stops the peer and takes it off the list; "disconnected" is told for a bound peer.
     */
    protected void drop(TcpPeer peer) {
        // remove returns false for a peer already dropped, so a peer reached both from its
        // UnBoundRequest and from stop is stopped only once.
        if (!peers.remove(peer)) {
            return;
        }
        peer.stop();
        logger.info(peer.getIdString() + " is dropped");
        // rx may still be null if no receiver queue was ever set.
        if (peer.isRegisted() && rx != null) {
            rx.enqueue(new NotifyMessage(sysId, peer.getSysId(), "disconnected"));
        }
    }

    @Override
    public synchronized void stop() {
        // The thread is stopped before the sockets close, and the peers are dropped last.
        super.stop();
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        // Emptied so a later start rebuilds the array from port.
        servers = new ServerSocket[0];
        // Iterates over a copy because drop removes from peers.
        for (TcpPeer peer : peers.toArray(new TcpPeer[0])) {
            drop(peer);
        }
    }

    @Override
    public void destroy() {
        stop();
        try {
            unregisterAgent("smsws.vasp:type=TcpServer");
        } catch (JMException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * The peer the message came from, else the first peer bound for its service id.
     */
    protected TcpPeer find(ServiceMessage message, boolean from, boolean register) {
        // The first peer that passes either enabled test wins; enTx calls this with one flag at a
        // time, so the two kinds of match are never mixed.
        for (TcpPeer peer : peers.toArray(new TcpPeer[0])) {
            if ((from && peer.isRequestFrom(message)) || (register && peer.isRegister(message))) {
                return peer;
            }
        }
        return null;
    }

    @Override
    public boolean isRegister(ServiceMessage response) {
        return find(response, false, true) != null;
    }

    @Override
    public boolean isRequestFrom(ServiceMessage response) {
        return find(response, true, false) != null;
    }

    @Override
    public int enTx(Message message) {
        if (!(message instanceof ServiceMessage)) {
            logger.info("message type is not support, transport is dropt message now");
            // Reported as SUCCESS although nothing is sent; the unroutable case below does the
            // same.
            return SUCCESS;
        }
        ServiceMessage response = (ServiceMessage) message;
        // A message with a gateway set goes back to the peer it came from; otherwise, or when no
        // peer claims it, the first peer bound for its service id is used.
        TcpPeer peer = response.getGateway() != null ? find(response, true, false) : null;
        if (peer == null) {
            peer = find(response, false, true);
        }
        if (peer == null) {
            logger.warn("transport can't route this message object");
            return SUCCESS;
        }
        return peer.enTx(message);
    }

    @Override
    public void setReceiverQueue(Queue rx) {
        this.rx = rx;
        for (TcpPeer peer : peers.toArray(new TcpPeer[0])) {
            peer.setReceiverQueue(rx);
        }
    }

    @Override
    public void setAuthen(GwAuthenticator authen) {
        this.authen = authen;
        for (TcpPeer peer : peers.toArray(new TcpPeer[0])) {
            peer.setAuthen(authen);
        }
    }

    @Override
    public boolean isRegisted() {
        // Always true, as the listener itself has no bind step.
        return true;
    }

    @Override
    public String getSysId() {
        return sysId;
    }

    @Override
    public String getIdString() {
        return sysId;
    }

    @Override
    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    @Override
    public CommandResponse exec(CommandRequest cmd) {
        // Only args of exactly "vasp" and a peer id are handled. For example, id stop with args
        // vasp, tcp-3 drops tcp-3, and any other id returns that peer's info line. Any other
        // input, or an unknown peer id, returns null.
        String id = cmd.getIndentify();
        String[] args = cmd.getArgs();
        if (args == null || args.length != 2 || !"vasp".equals(args[0])) {
            return null;
        }
        for (TcpPeer peer : peers.toArray(new TcpPeer[0])) {
            if (peer.getIdString().equals(args[1])) {
                if ("stop".equals(id)) {
                    drop(peer);
                    return cmd.createResponse(args[1] + " is stopped");
                }
                return cmd.createResponse(peer.getInfor());
            }
        }
        return null;
    }

    @Override
    public String getInfor() {
        // For example, ports 9000 and 9001 with two peers give SysId=TcpServer, Port={9000,9001}
        // and Peers=2 on three lines.
        StringBuffer buf = new StringBuffer("SysId=" + sysId + "\r\nPort={");
        for (int i = 0; i < port.length; i++) {
            buf.append(i > 0 ? "," : "").append(port[i]);
        }
        buf.append("}\r\nPeers=").append(peers.size());
        return buf.toString();
    }

    @Override
    public String listTransports() {
        StringBuffer buf = new StringBuffer("\r\n-----------------Tcp-----------------\r\n");
        // The column header matches the three columns of TcpPeer.getInfor.
        buf.append(CommandUtils.format("id", 1, 12));
        buf.append(CommandUtils.format("sysid", 1, 12));
        buf.append(CommandUtils.format("type", 1, 12));
        TcpPeer[] list = peers.toArray(new TcpPeer[0]);
        for (TcpPeer peer : list) {
            buf.append("\r\n").append(peer.getInfor());
        }
        if (list.length == 0) {
            buf.append("\r\nno connected vasp");
        }
        return buf.toString();
    }
}
