/*
 * Spreads incoming traffic over a pool of BusinessProcess workers, each owning a ServiceListener
 * created reflectively from the class c. Requests, submit responses and delivery reports go to the
 * worker with the shortest queue. Responses coming back through process() are counted and handed,
 * with an event record, to responseProcessor, and requests are counted and reported as events
 * before dispatch. The object registers itself as a JMX agent under "smsws.vasp:type=" plus its
 * name. start, stop and restart fan out to every worker, and setListener swaps in a new listener
 * class for all workers at runtime.
 */
package vasp.listener;

import event.EventMessage;

import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import transport.message.Message;
import transport.message.Request;
import transport.message.Response;
import transport.message.ServiceMessage;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.SubmitResponse;

import utils.ProcessorMX;

import vasp.MessageProcess;
import vasp.utils.ServiceRule;
import vasp.utils.VaspUtils;

public class VaspProcess extends ProcessorMX implements MessageProcess {

    /**
     * Count of requests received by onRequest(Request), advanced through VaspUtils.increase and
     * reported by getInfor as Mo.
     */
    private long mo;
    /**
     * Count of responses passed through process(), reported by getInfor as Mt; fault responses
     * built in onRequest are included because they go through process() too.
     */
    private long mt;
    /**
     * Filter consulted by isRegister and printed at the end of getInfor.
     */
    protected ServiceRule rule = new ServiceRule();
    protected Vector<BusinessProcess> processors = new Vector<BusinessProcess>();  //chua cac processor
    //luu lai class listener dang tai, khi tai class moi se tao lai listener cho cac processor

    protected Class c;
    /**
     * Receives every forwarded response and every EventMessage produced here; setListener also
     * hands it to DefaultServiceListener instances.
     */
    protected MessageProcess responseProcessor;

    public VaspProcess(MessageProcess responseProcessor, String name, Class c, int instances) throws InstantiationException,
            IllegalAccessException {

        super("smsws.vasp:type=" + name);
        this.responseProcessor = responseProcessor;
        this.c = c;

        // A RuntimeException while building one worker is logged and that worker skipped, so
        // getProcessorCount can end below instances; InstantiationException and
        // IllegalAccessException from newInstance propagate out of the constructor.
        for (int i = 0; i < instances; i++) {
            try {
                // Worker ids are the name plus an index, e.g. name "sms" with 3 instances gives
                // "sms-0", "sms-1" and "sms-2".
                String processorId = name + "-" + i;
                ServiceListener listener = (ServiceListener) c.newInstance();
                BusinessProcess process = new BusinessProcess(processorId, name,
                        listener, this);
                processors.add(process);
            } catch (RuntimeException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        //register mbean
        try {
            // Each kind of registration failure is only logged, and the constructor still
            // completes.
            registerAgent("smsws.vasp:type=" + name);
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

    public int getProcessorCount() {
        return processors.size();
    }

    public void start() {
        // start all processor in processors
        for (BusinessProcess processor : processors) {
            processor.start();
        }
    }

    public void stop() {
        // stop all processor in processors
        for (BusinessProcess processor : processors) {
            processor.stop();
        }
    }

    public void restart() {

        for (BusinessProcess processor : processors) {
            processor.restart();
        }
    }

    /**
     * Unregisters using the logger's name; any failure is logged and otherwise ignored.
     */
    public void destroy() {
        try {
            unregisterAgent(logger.getName());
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

    /**
     * load class listener, tao listener moi cho moi processor
     */
    public void setListener(Class c) throws InstantiationException,
            IllegalAccessException {

        // The class is stored before any listener is built, so if newInstance throws partway
        // through the loop, workers earlier in the vector already hold new listeners while the
        // rest keep their old ones.
        this.c = c;
        logger.info("class has been loaded");

        for (BusinessProcess p : processors) {
            // Every worker gets its own new instance; DefaultServiceListener instances are also
            // given this process's name and responseProcessor before being attached.
            ServiceListener listener = (ServiceListener) c.newInstance();

            //if listener be instance of DefaultServiceListener
            if (listener instanceof DefaultServiceListener) {
                ((DefaultServiceListener) listener).setName(this.getName());
                ((DefaultServiceListener) listener).setResponseProcess(
                        responseProcessor);
            }

            p.setListener(listener);
        }
    }

    /**
     * for monitoring
     */
    public String getInfor() {
        // Lines are CRLF-separated: the name, the listener class, the worker count, the Mo and Mt
        // counters, then the rule's own text.
        StringBuffer buff = new StringBuffer();
        buff.append(this.getName());
        buff.append("\r\nClass=" + c.getName());
        buff.append("\r\nProcessors:" + processors.size());
        buff.append("\r\nMo:" + mo);
        buff.append("\r\nMt:" + mt);
        buff.append("\r\n" + rule.toString());
        return buff.toString();
    }

    /**
     * nhận vào các đối tượng response
     */
    @Override
    public void process(Message message) {
        // Any other Message type is ignored, neither counted nor forwarded.
        if (message instanceof Response) {
            mt = VaspUtils.increase(mt, 1L);
            responseProcessor.process(message);
            // The response goes out first, then an event copy tagged with code 1 (onRequest tags
            // its events 0) that carries the message's debug string.
            EventMessage eventMessage = new EventMessage(1,
                    this.getName(), message.debugString());
            responseProcessor.process(eventMessage);
        }
    }

    public void onRequest(Request request) {
        logger.debug("receive request");
        mo = VaspUtils.increase(mo, 1L);

        // The event is sent before dispatch, so it is emitted even when no worker exists.
        EventMessage eventMessage = new EventMessage(0,
                this.getName(), request.debugString());
        responseProcessor.process(eventMessage);

        BusinessProcess processor = getTheBestProcessor();

        // Null only when the processors vector is empty.
        if (processor == null) {
            logger.warn("the processor is null");

            //create fault response

            if (request instanceof Request) {
                // With no worker, a reply is built from the resource keyed "fault_" plus the
                // receiver, e.g. receiver "1234" reads "fault_1234", and sent through process() so
                // it is counted in mt and forwarded like any other response.
                String faultKey = "fault_" + request.getReceiver();
                String content = VaspUtils.getResourceString(faultKey);
                Response response = request.createResponse(content);
                this.process(response);
            }

        } else {
            logger.info("forward request to processor:"
                    + processor.getThreadName());
            processor.onRequest(request);
        }
    }

    /**
     * Submit responses use the same shortest-queue choice as requests but are neither counted nor
     * reported as events.
     */
    public void onRequest(SubmitResponse response) {
        logger.debug("receive submit response");
        BusinessProcess processor = getTheBestProcessor();
        processor.onRequest(response);
    }

    /**
     * Delivery reports are dispatched the same way as submit responses, with no counter or event.
     */
    public void onRequest(DeliverReport response) {
        logger.debug("receive deliver report");
        BusinessProcess processor = getTheBestProcessor();
        processor.onRequest(response);
    }

    /**
     * True when the rule's filter accepts the message.
     */
    public boolean isRegister(ServiceMessage request) {
        return rule.isFilter(request);
    }

    /**
     * Linear scan for the worker with the smallest queueSize; the strict comparison keeps the
     * earliest worker on ties, e.g. sizes 3, 1, 1 select the second one. Returns null for an empty
     * pool.
     */
    private BusinessProcess getTheBestProcessor() {
        int size = Integer.MAX_VALUE;
        BusinessProcess processor = null;

        for (BusinessProcess p : processors) {
            if (p.queueSize() < size) {
                size = p.queueSize();
                processor = p;
            }
        }

        return processor;
    }
}
