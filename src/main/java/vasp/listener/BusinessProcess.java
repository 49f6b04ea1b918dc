/*
 * A queued worker that hands incoming service messages to a ServiceListener and sends synchronous
 * replies to a MessageProcess. onRequest counts and enqueues each message. Each process call
 * removes one item, gives an auto-process listener or a timeout sweep its turn, then routes it.
 * Requests go to the listener, either asynchronously or synchronously, and TCP submit responses
 * and delivery reports go to a TcpServiceListener. When the queue is empty it wakes threads
 * waiting on the inherited lock. The instance registers as a JMX agent when constructed and
 * unregisters in destroy.
 */
package vasp.listener;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import transport.message.Request;
import transport.message.Response;
import transport.message.ServiceMessage;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.SubmitResponse;

import utils.BlockQueue;
import utils.QueuingProcessThreadMX;

import vasp.MessageProcess;
import vasp.utils.VaspUtils;

public class BusinessProcess extends QueuingProcessThreadMX {

    protected MessageProcess responseProcessor;
    protected ServiceListener listener;
    protected long received;

    /**
     * A DefaultServiceListener is given the module name, the response processor and this worker's
     * logger before any message arrives. Checked JMX registration failures are only logged.
     */
    public BusinessProcess(String threadName, String name, ServiceListener listener, MessageProcess responseProcessor) {
        // The object name is built as smsws.vasp:type=<name>,name=<threadName>. For example, name
        // "sms" and threadName "t1" give smsws.vasp:type=sms,name=t1, and the same string is
        // registered below.
        super("smsws.vasp:type=" + name + ",name=" + threadName);
        this.queue = new BlockQueue();
        this.responseProcessor = responseProcessor;
        this.listener = listener;
        if (listener instanceof DefaultServiceListener) {
            ((DefaultServiceListener) listener).setName(name);
            ((DefaultServiceListener) listener).setResponseProcess(responseProcessor);
            ((DefaultServiceListener) listener).setLogger(logger);
        }
        this.logger.info("class has been loaded");
        try {
            this.registerAgent("smsws.vasp:type=" + name + ",name=" + threadName);
        } catch (MalformedObjectNameException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (InstanceAlreadyExistsException ex) {
           logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
           logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (NotCompliantMBeanException ex) {
          logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        }
     }

    public void onRequest(ServiceMessage request) {
        logger.debug("receive request:" + request.toString());
        // Counts every accepted request; debugStatus reports the total.
        this.received = VaspUtils.increase(received, 1L);
        queue.enqueue(request);
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    public void process() {
        // The item is removed before any listener check. With an AutoProcessListener it is
        // therefore dropped, and only listener.process runs.
        Object ob = queue.dequeue();

        if (this.listener instanceof AutoProcessListener) {
            ((AutoProcessListener) this.listener).process();
            return;
        }

        // The timeout sweep runs on every call, before the current item is routed. Expired pending
        // requests are reported even when the new item is unrelated to them.
        if (this.listener instanceof QueueableListener) {
            ((QueueableListener) this.listener).processTimeout();
        }

        if (ob instanceof Request) {
            Request request = (Request) ob;

            // For an asynchronous listener nothing is forwarded here. The listener already holds
            // the response processor it was given in the constructor.
            if (listener instanceof DefaultServiceListener) {
                DefaultServiceListener dflistener = (DefaultServiceListener) listener;
                if (dflistener.isAsyn()) {
                    logger.debug("process asyn request:" + request.toString());
                    dflistener.serverAsyn(request);
                    return;
                }
            }

            if (this.listener != null) {
                logger.debug("process request:" + request.toString());
                // Whatever server returns is handed to responseProcessor unchanged.
                Response response = listener.server(request);
                responseProcessor.process(response);
            } else {
                logger.warn("listener is null, can't process request");
            }
        }else if(ob instanceof SubmitResponse && this.listener instanceof TcpServiceListener){
            ((TcpServiceListener)this.listener).server((SubmitResponse)ob);
        }else if(ob instanceof DeliverReport && this.listener instanceof TcpServiceListener){
            ((TcpServiceListener)this.listener).server((DeliverReport)ob);
        }

        // The check runs after the current item is handled, so waiters wake only once the backlog
        // has really drained.
        if (queue.size() == 0) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns CRLF-separated lines: thread name, listener class (or "null"), queue size and
     * received count.
     */
    public String debugStatus() {
        StringBuffer buff = new StringBuffer();
        buff.append("Name:" + this.threadName);
        String className = listener != null ? listener.getClass().getName() : "null";
        buff.append("\r\nClass:" + className);
        buff.append("\r\nQueue:" + this.queueSize());
        buff.append("\r\nReceived:" + this.received);
        return buff.toString();
    }

    /**
     * The listener is destroyed before the thread itself is stopped.
     */
    @Override
    public void stop() {
        logger.info("wait for processing unprocessed message");
        logger.info("no more unprocessed message, going to stop process now");
        if (listener != null) {
            listener.destroy();
        }
        super.stop();
    }

    /**
     * Releases the listener, then the thread, then the JMX registration. Unregister failures are
     * only logged.
     */
    @Override
    public void destroy() {
        if (listener != null) {
            listener.destroy();
        }
        super.destroy();
        try {
            this.unregisterAgent(logger.getName());
        } catch (MalformedObjectNameException ex) {
          logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (InstanceNotFoundException ex) {
           logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
           logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        }
    }
}
