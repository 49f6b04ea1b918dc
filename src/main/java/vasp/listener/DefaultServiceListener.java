/*
 * Base TcpServiceListener with no-op behavior. Its TCP callbacks do nothing, both request entry
 * points throw UnsupportedOperationException, and isAsyn is false, so subclasses override what
 * they handle. It keeps the response processor, logger and module name that BusinessProcess
 * injects.
 */
package vasp.listener;

import org.apache.log4j.Logger;

import transport.message.Request;
import transport.message.Response;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.SubmitResponse;

import vasp.MessageProcess;

public class DefaultServiceListener implements TcpServiceListener {

    protected Object lock = new Object();
    protected MessageProcess service;
    protected Logger logger;
    protected String name;

    public void server(SubmitResponse response) {
    }

    public void server(DeliverReport deliver){
    }

    public Response server(Request request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void serverAsyn(Request request) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isAsyn() {
        return false;
    }

    /**
     * Wakes any threads waiting on lock for a processor to be set.
     */
    public void setResponseProcess(MessageProcess service) {
        this.service = service;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * The response is dropped while no processor is set.
     */
    public void sendResponse(Response response) {
        if (service != null) {
            service.process(response);
        }
    }

    public void destroy() {
       
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setName(String name) {
        this.name = name;
    }
}
