/*
 * Wires the gateway's modules together when constructed, and moves every message through one
 * queue. The transport, the event module and the rmi listener enqueue into the shared queue, and
 * services hand replies back through process(). The Router thread dequeues each item, and route()
 * sends requests through filter, format, log and the matching service, and responses through
 * filter and log to the transport. The console loop in main passes lines to exec(), which picks a
 * module by the first argument, and destroy() stops everything at most once.
 */
package vasp;

import event.EventImpl;
import event.EventMessage;

import filter.ServiceFilter;
import filter.ServiceFilterImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import transport.ServerTransportImpl;
import transport.message.Message;
import transport.message.NotifyMessage;
import transport.message.Request;
import transport.message.Response;
import transport.message.ServiceMessage;
import transport.message.SmsData;
import transport.rmi.RmiListener;
import transport.rmi.RmiLoader;
import transport.tcp.TcpMessageFactory;
import transport.tcp.message.DeliverReport;
import transport.tcp.message.SubmitResponse;

import utils.BlockQueue;
import utils.Config;
import utils.ProcessThread;
import utils.Queue;

import vasp.format.MessageFormatImpl;
import vasp.listener.ServiceProcess;
import vasp.listener.VaspProcess;
import vasp.messagelogger.FileServiceLog;
import vasp.messagelogger.ServiceLogImpl;
import vasp.utils.DatabaseLoader;
import vasp.utils.VaspUtils;

/**
 * The gateway: builds the modules from the home folder, and routes every message that the
 * transports, the services and the event modules put on the receiver queue.
 */
public class Gateway implements MessageProcess {

    protected Logger logger = Logger.getLogger(Gateway.class);
    /**
     * This one queue is handed to the event, transport and rmi modules in the constructor, and the
     * router drains it.
     */
    protected Queue queue = new BlockQueue();
    protected ServiceLogImpl logs;
    protected EventImpl events;
    protected ServiceFilterImpl filters;
    protected MessageFormatImpl format;
    protected VaspAuthenticator authen;
    protected ServerTransportImpl transport;
    protected ServiceProcess services;
    protected RmiListener rmi;
    protected Router router = new Router();
    protected boolean destroyed;

    public Gateway() {
        VaspUtils.loadConfig();
        new DatabaseLoader().loadConfig();
        logs = ServiceLogImpl.getServiceLog();
        events = new EventImpl(queue);
        filters = new ServiceFilterImpl();
        format = new MessageFormatImpl();
        authen = new VaspAuthenticator();
        transport = new ServerTransportImpl(queue, authen);
        services = new ServiceProcess(this);
        // rmi may stay null when RmiLoader gives none; start() and destroy() skip it then.
        rmi = RmiLoader.loadConfig(null, queue);
    }

    public void start() {
        logs.instance();
        transport.start();
        services.start();
        if (rmi != null) {
            rmi.start();
        }
        // The router starts last, after the modules that feed the queue and take routed messages
        // are running.
        router.start();
        logger.info("gateway is started");
    }

    /**
     * Responses and events from the services are routed like any other message.
     */
    public void process(Message message) {
        queue.enqueue(message);
    }

    protected void route(Object message) {
        // An object that matches no branch is dropped without a log.
        if (message instanceof Request) {
            onRequest((Request) message);
        } else if (message instanceof Response) {
            onResponse((Response) message);
        } else if (message instanceof SubmitResponse || message instanceof DeliverReport) {
            // Both submit responses and delivery reports are cast to ServiceMessage to find the
            // owning service, then passed to the matching onRequest overload.
            VaspProcess process = services.getProcess((ServiceMessage) message);
            if (process == null) {
                logger.warn("no service takes " + ((Message) message).debugString());
            } else if (message instanceof SubmitResponse) {
                process.onRequest((SubmitResponse) message);
            } else {
                process.onRequest((DeliverReport) message);
            }
        } else if (message instanceof EventMessage || message instanceof NotifyMessage) {
            events.onEvent((Message) message);
        } else if (message instanceof SmsData) {
            SmsData sms = (SmsData) message;
            // An SmsData with three receivers becomes three responses with the same sender and
            // content, each passed through onResponse.
            for (String receiver : sms.getReceivers()) {
                onResponse(TcpMessageFactory.createResponse("", "", sms.getSender(),
                    sms.getSender(), receiver, sms.getContent()));
            }
        }
    }

    /**
     * Filter, format, log, then the service whose rule takes the request.
     */
    protected void onRequest(Request request) {
        String result = filters.filter(request);
        // IGNORE drops the request with no answer at all.
        if (ServiceFilter.IGNORE.equals(result)) {
            logger.info("request is ignored: " + request.debugString());
            return;
        }
        // Any result other than OK or IGNORE is a resource key whose text is sent back to the
        // sender as the response.
        if (!ServiceFilter.OK.equals(result)) {
            onResponse(request.createResponse(VaspUtils.getResourceString(result)));
            return;
        }
        // Formatting comes before logging, so the log and the service both get the formatted
        // request.
        request = format.format(request);
        logs.log(request);
        VaspProcess process = services.getProcess(request);
        if (process == null) {
            logger.warn("no service takes " + request.debugString());
            // The fault text is looked up under "fault_" plus the receiver, e.g. "fault_8088" for
            // receiver 8088.
            onResponse(request.createFault(VaspUtils.getResourceString("fault_" + request.getReceiver())));
        } else {
            process.onRequest(request);
        }
    }

    protected void onResponse(Response response) {
        // Responses pass the filter too, but only IGNORE stops them; other results are not
        // checked.
        if (ServiceFilter.IGNORE.equals(filters.filter(response))) {
            logger.info("response is ignored: " + response.debugString());
            return;
        }
        logs.log(response);
        transport.enTx(response);
    }

    /**
     * A console line goes to the module its first argument names.
     */
    public CommandResponse exec(String line) {
        CommandRequest cmd = new CommandRequest("console", line);
        String[] args = cmd.getArgs();
        // With no arguments the module is the empty string, so the line ends as "invalid command".
        String module = args != null ? args[0] : "";
        // Vasp and event accept the singular and the plural name; filter has one spelling.
        if ("vasp".equals(module) || "vasps".equals(module)) {
            return transport.exec(cmd);
        } else if ("event".equals(module) || "events".equals(module)) {
            return events.exec(cmd);
        } else if ("filter".equals(module)) {
            return filters.exec(cmd);
        }
        return cmd.createResponse("invalid command");
    }

    public synchronized void destroy() {
        // The flag makes a second call, such as the shutdown hook after "exit", return at once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        logger.info("stopping gateway");
        // The router stops first, so no message is routed into modules being torn down; the rmi
        // listener and transport, which feed the queue, stop next.
        router.stop();
        if (rmi != null) {
            rmi.stop();
        }
        transport.stop();
        transport.destroy();
        services.destroy();
        events.destroy();
        filters.destroy();
        format.destroy();
        logs.destroy();
        // File logs are closed last, after logs.destroy(), because the database logs can hand
        // refused batches to them.
        FileServiceLog.destroyAll();
        logger.info("gateway is stopped");
    }

    class Router extends ProcessThread {

        Router() {
            super("Gateway-router");
        }

        @Override
        protected void process() {
            // dequeue gives null when nothing came within the queue's wait, and the loop simply
            // goes round again.
            Object message = queue.dequeue();
            if (message != null) {
                route(message);
            }
        }
    }

    /**
     * Starts the gateway in the working directory and reads console commands; "exit" stops it.
     */
    public static void main(String[] args) throws IOException {
        // Log4j is configured from the config folder before the Gateway is built, so the
        // constructor's logging uses that setup.
        PropertyConfigurator.configure(Config.getConfigDir() + File.separator + "log4j.properties");
        final Gateway gateway = new Gateway();
        gateway.start();
        // The hook stops the gateway when the JVM shuts down without "exit", for example on
        // Ctrl-C.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                gateway.destroy();
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        String line;
        // At end of input the loop ends and main returns, but the non-daemon router thread keeps
        // the JVM running.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if ("exit".equals(line)) {
                gateway.destroy();
                // System.exit runs the shutdown hook, which returns at once because destroy() has
                // already run.
                System.exit(0);
            }
            if (line.length() > 0) {
                System.out.println(gateway.exec(line).getDescription());
            }
            System.out.print("> ");
            System.out.flush();
        }
    }
}
