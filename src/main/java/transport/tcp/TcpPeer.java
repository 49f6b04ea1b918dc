/*
 * Handles one accepted socket. process sorts incoming wire messages: it answers a BoundRequest
 * itself, passes service traffic and delivery reports to the shared receiver queue, and hands an
 * UnBoundRequest back to the server, which drops this peer. A successful bind records the service
 * ids this peer may carry, marks it registered and queues a connected notice; isRegister then
 * routes outbound messages by those ids. TcpServer sets the queue and authenticator before start,
 * and both process and bind use them.
 */
package transport.tcp;

import java.net.Socket;

import transport.message.NotifyMessage;
import transport.message.ServiceMessage;
import transport.tcp.message.BoundRequest;
import transport.tcp.message.BoundResponse;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.ServiceRequest;
import transport.tcp.message.ServiceResponse;
import transport.tcp.message.SubmitResponse;
import transport.tcp.message.TcpMessage;
import transport.tcp.message.UnBoundRequest;

import utils.Queue;

import vasp.GwAuthenticator;
import vasp.VaspAuthenticator;
import vasp.utils.CommandUtils;

/**
 * One gateway peer accepted by TcpServer. It binds with a login of type tcp; its requests and
 * responses then go onto the receiver queue.
 */
public class TcpPeer extends TcpTransport {

    protected TcpServer server;
    protected GwAuthenticator authen;
    /**
     * Empty until a bind succeeds, so isRegister matches nothing before then.
     */
    protected String[] serviceIds = new String[0];

    public TcpPeer(String id, Socket socket, TcpServer server) {
        super(id, socket);
        this.server = server;
    }

    public void setAuthen(GwAuthenticator authen) {
        this.authen = authen;
    }

    @Override
    public void setReceiverQueue(Queue receiverQueue) {
        // Sets the inherited queue field directly; TcpServer calls this again for every peer when
        // its own receiver queue changes.
        queue = receiverQueue;
    }

    @Override
    protected void process(TcpMessage msg) {
        // Message kinds not listed in these branches are ignored without a reply.
        if (msg instanceof BoundRequest) {
            bind((BoundRequest) msg);
        } else if (msg instanceof ServiceRequest || msg instanceof ServiceResponse
            || msg instanceof SubmitResponse || msg instanceof DeliverReport) {
            queue.enqueue(msg);
        } else if (msg instanceof UnBoundRequest) {
            onDisconnect((UnBoundRequest) msg);
        }
    }

    /**
     * Without an authenticator every login is accepted.
     */
    private void bind(BoundRequest request) {
        String serviceId = request.getServiceId();
        int retn = TcpMessage.BOUND_SUCESS;
        // A second bind on the same connection is refused and leaves the first binding intact.
        if (registed) {
            retn = TcpMessage.BOUND_ERROR_ALREADY_BOUND;
        } else if (authen != null && authen.authen(request.getUsername(), request.getPassword(), "tcp",
            serviceId) != VaspAuthenticator.SUCCESS) {
            retn = TcpMessage.BOUND_ERROR_INVALID_ACCOUNT;
        } else {
            setSysId(serviceId);
            // With an authenticator the peer carries every service id it lists for the bound id;
            // without one, only the bound id itself.
            serviceIds = authen != null ? authen.getServiceIds(serviceId) : new String[]{serviceId};
            registed = true;
            queue.enqueue(new NotifyMessage(server.getIdString(), serviceId, "connected"));
        }
        logger.info(id + " bind " + request.getUsername() + " for " + serviceId + ": " + retn);
        // Every bind attempt gets a reply, with retn as the outcome code.
        sendTcpMessage(new BoundResponse(serviceId, retn));
    }

    @Override
    protected void onDisconnect(UnBoundRequest request) {
        // The server stops this peer and, if it was bound, queues the disconnected notice.
        server.drop(this);
    }

    @Override
    public boolean isRegister(ServiceMessage message) {
        if (!registed) {
            return false;
        }
        for (String serviceId : serviceIds) {
            // Exact, case-sensitive match against the ids recorded at bind.
            if (serviceId.equals(message.getServiceId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getInfor() {
        // Three 12-wide columns, lined up under the header that TcpServer.listTransports prints.
        return CommandUtils.format(id, 1, 12) + CommandUtils.format(sysId, 1, 12)
            + CommandUtils.format("tcp", 1, 12);
    }

    /**
     * Per-peer state is only set at bind, so there is nothing to reload.
     */
    @Override
    public void reload() {
    }
}
