package vasp.listener;

import transport.tcp.message.DeliverReport;
import transport.tcp.message.SubmitResponse;

/**
 * A service that also takes the peers' submit responses and delivery reports.
 */
public interface TcpServiceListener extends ServiceListener {

    public void server(SubmitResponse response);

    public void server(DeliverReport deliver);
}
