/*
 * Runs one embedded HTTP server per configured port, each carrying every SOAP handler as a POST
 * handler under the handler's name, and routes outgoing messages to the first registered Transport
 * that claims them. The handler list is the shared state: addWsHandler and removeWsHandler apply
 * each change to all servers, and reload() gives newly created servers the full list. The https
 * vector and the port array are kept index-aligned, https.get(i) serving port[i], which start()
 * and restart() depend on. The object registers itself as a JMX agent when built and unregisters
 * in destroy().
 */
package transport.soap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import net.homeip.donaldm.httpdbase4j.FileHttpd;

import transport.AuthenticatedServerTransport;
import transport.Listener;
import transport.Transport;
import transport.message.Message;
import transport.message.ServiceMessage;

import utils.Config;
import utils.ProcessorMX;
import utils.Queue;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.GwAuthenticator;
import vasp.utils.CommandUtils;
import vasp.utils.ConfigLoader;

public class SoapTransportImpl extends ProcessorMX implements AuthenticatedServerTransport, Listener, Commandable {
    /**
     * Outgoing transports, kept unique by getSysId(); enTx tries them in insertion order.
     */
    protected Vector<Transport> transports;
    /**
     * Every handler here is also registered on each server in https under its getName().
     */
    protected Vector<WsHandler> handlers;
    protected String sysId = "HttpServer";
    /**
     * Servers in the same order as port, so index i of one matches index i of the other.
     */
    protected Vector<FileHttpd> https;
    protected String DIR = "../data"; //Default to data directory
    /**
     * Ports from the last reload(); {80} when the config file could not be read, empty when it has
     * no usable port line.
     */
    protected int[] port;

    public SoapTransportImpl() {
        super("HttpServer");
        handlers = new Vector<>();
        transports = new Vector<>();
        https = new Vector<>();
        // The default above is replaced by the data folder under the current directory; new
        // servers serve files from here.
        DIR = Config.getCurrentDir() + File.separator + "data";

        try {
            this.registerAgent("smsws.vasp:type=HttpServer");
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

        // The handler is added while https is still empty, so it reaches the servers only because
        // reload() below creates each server with the whole handler list. The servers are created
        // here but not started until start().
        addWsHandler(new SmsHandler());
        reload();
    }

    @Override
    public void setAuthen(GwAuthenticator authen) {
        for (WsHandler module : handlers) {
            module.setAuthen(authen);
        }
    }

    public void addWsHandler(WsHandler handle) {
        // A handler without a name is refused, since the name is the key it is registered under on
        // each server; a handler equal to one already present is ignored.
        if (handle.getName() == null) {
            logger.warn("add a handle with null name");
            return;
        }
        for (WsHandler h : handlers) {
            if (h.equals(handle)) {
                logger.warn("ws handle " + handle.getName() + " is exist");
                return;
            }
        }
        handlers.add(handle);
        for (FileHttpd http : https) {
            http.addPostHandler(handle.getName(), handle);
        }
    }

    public void removeWsHandler(WsHandler handle) {
        for (WsHandler h : handlers) {
            if (h.equals(handle)) {
                logger.warn("remove wshandle " + handle.getName());
                // Returning right after remove keeps the for-each loop from going on over a Vector
                // it has just changed, which would throw ConcurrentModificationException.
                handlers.remove(h);
                for (FileHttpd http : https) {
                    http.removePostHandler(handle.getName());
                }
                return;
            }
        }
    }

    public void addTransport(Transport transport) {
        for (Transport h : transports) {
            // Transports are unique by sysId; a second one with the same id is ignored, not
            // swapped in.
            if (h.getSysId().equals(transport.getSysId())) {
                logger.warn("transport " + transport.getSysId() + " is exist");
                return;
            }
        }
        transports.add(transport);
    }

    public void removeTransport(Transport transport) {
        for (Transport t : transports) {
            // Matching is by sysId, so a different instance with the same id is removed too.
            if (t.getSysId().equals(transport.getSysId())) {
                logger.warn("remove wshandle " + transport.getSysId());
                transports.remove(t);
                return;
            }
        }
    }

    @Override
    public void setReceiverQueue(Queue rx) {
        for (WsHandler module : handlers) {
            module.setReceiverQueue(rx);
        }
    }

    @Override
    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    @Override
    public void reload() {
        FileReader f = null;
        BufferedReader r = null;
        try {
            String configFile = Config.getConfigDir() + File.separator + "http-listener.conf";
            logger.info("http listener load config from:" + configFile);
            f = new FileReader(configFile);
            r = new BufferedReader(f);
            String s = r.readLine();
            Vector<Integer> v = new Vector<Integer>();
            while (s != null) {
                // Each line starting with "port" whose value from ConfigLoader.getValue is nonzero
                // becomes one server, in file order.
                if (s.startsWith("port")) {
                    int p = ConfigLoader.getValue(s, 0);
                    if (p != 0) {
                        v.add(p);
                    }
                }
                s = r.readLine();
            }
            // No usable port line leaves port empty, and the loop below then stops every running
            // server.
            port = new int[v.size()];
            for (int i = 0; i < v.size(); i++) {
                port[i] = v.elementAt(i);
            }
            r.close();
            f.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // FileNotFoundException is an IOException as well, so a missing file also falls back
            // to port 80.
            port = new int[]{80};
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }
        // keep servers whose port is still configured, stop the others
        FileHttpd[] httpds = https.toArray(new FileHttpd[https.size()]);
        // The snapshot above is taken before https is cleared; removed starts with every server
        // and ends with those whose port is no longer configured. For example, with servers on
        // 8080 and 8081 and a file now listing 8081 and 9090, the 8081 server is kept, a new one
        // is made for 9090 and 8080 is stopped.
        Vector<FileHttpd> removed = new Vector<FileHttpd>();
        removed.addAll(https);
        https.clear();
        // Rebuilding https in the order of port keeps the two index-aligned.
        for (int i = 0; i < port.length; i++) {
            FileHttpd httpd = findModule(port[i], httpds);
            if (httpd != null) {
                https.add(httpd);
                removed.remove(httpd);
            } else {
                // A new server gets all current handlers but is not started; start() picks it up
                // because isStarted() is false.
                httpd = new FileHttpd(new File(DIR), 10);
                for (WsHandler handler : handlers) {
                    httpd.addPostHandler(handler.getName(), handler);
                }
                https.add(httpd);
            }
        }
        for (FileHttpd httpd : removed) {
            logger.info("stopping http[" + httpd.getPort() + "] ...");
            logger.info("result=" + httpd.stop(10));
        }
    }

    /**
     * Returns the first server in the snapshot listening on the given port, or null.
     */
    private FileHttpd findModule(int port, FileHttpd[] https) {
        if (https == null) {
            return null;
        }
        for (FileHttpd http : https) {
            if (http.getPort() == port) {
                return http;
            }
        }
        return null;
    }

    @Override
    public boolean isRegister(ServiceMessage response) {
        for (Transport transport : transports) {
            if (transport.isRegister(response)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRequestFrom(ServiceMessage response) {
        for (Transport module : transports) {
            if (module.isRequestFrom(response)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRegisted() {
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
    public int enTx(Message message) {
        // Messages that are not a ServiceMessage are dropped yet reported as SUCCESS.
        if (!(message instanceof ServiceMessage)) {
            logger.info("message type is not support, transport is dropt message now");
            return SUCCESS;
        }

        ServiceMessage response = (ServiceMessage) message;
        String gatewayId = response.getGateway();
        // A message with a gateway goes to the first transport that recognises it through
        // isRequestFrom; if none does, or there is no gateway, the first transport for which
        // isRegister is true gets it, and that transport's enTx result is returned.
        if (gatewayId != null) {
            for (Transport transport : transports) {
                if (transport.isRequestFrom(response)) {
                    return transport.enTx(response);
                }
            }
        }

        logger.info("anonymous source module, routing by config file");

        for (Transport transport : transports) {
            if (transport.isRegister(response)) {
                return transport.enTx(response);
            }
        }
        logger.warn("transport can't route this message object");

        // A message no transport takes is logged and also reported as SUCCESS.
        return SUCCESS;
    }

    @Override
    public void start() {
        logger.info("starting all soap transports");
        // Transports are started before the servers.
        for (Transport transport : transports) {
            transport.start();
        }
        try {
            for (int i = 0; i < https.size(); i++) {
                // Servers already running are skipped, so calling start() after reload() only
                // starts the new ones, each on its matching port[i]. An exception ends the loop,
                // leaving later servers stopped.
                if (!https.get(i).isStarted()) {
                    logger.info("starting http in port " + port[i]);
                    https.get(i).start(port[i], "/");
                    logger.info("http is stated");
                }
            }
        } catch (NoSuchFieldException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        logger.info("all soap transports are started");
    }

    @Override
    public void stop() {
        logger.info("stopping all soap transports");
        for (Transport transport : transports) {
            transport.stop();
        }
        for (FileHttpd http : https) {
            http.stop(10);
        }
        logger.info("all soap transports are stopped");
    }

    @Override
    public void restart() {
        logger.info("restart all soap transports");
        for (Transport transport : transports) {
            transport.restart();
        }
        // Unlike start(), every server is stopped and started again, including any that were not
        // running; an exception again leaves the remaining ones stopped.
        for (FileHttpd http : https) {
            http.stop(10);
        }
        try {
            for (int i = 0; i < https.size(); i++) {
                logger.info("starting http in port " + port[i]);
                https.get(i).start(port[i], "/");
                logger.info("http is stated");
            }
        } catch (NoSuchFieldException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void destroy() {
        // Transports are destroyed before stop(), so stop() then calls stop() on each destroyed
        // transport; the JMX name is removed last.
        for (Transport transport : transports) {
            transport.destroy();
        }
        this.stop();
        try {
            this.unregisterAgent("smsws.vasp:type=HttpServer");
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

    @Override
    public CommandResponse exec(CommandRequest cmd) {
        String id = cmd.getIndentify();
        String[] args = cmd.getArgs();
        // Handles only commands whose id starts with "show" and whose arguments are exactly "vasp"
        // and a non-null value, e.g. args {"vasp","x"}; the same command goes to each Commandable
        // transport and their descriptions are joined with no separator. Returns null when the
        // command does not match or no transport produced text.
        if (id.startsWith("show") && args.length == 2 && "vasp".equals(args[0]) && args[1] != null) {
            StringBuffer buff = new StringBuffer();
            for (Transport transport : transports) {
                if (transport instanceof Commandable) {
                    Commandable exec = (Commandable) transport;
                    CommandResponse cmdResponse = exec.exec(cmd);
                    if (cmdResponse != null) {
                        buff.append(cmdResponse.getDescription());
                    }
                }
            }
            if (buff.length() > 0) {
                return cmd.createResponse(buff.toString());
            }
        }
        return null;
    }

    @Override
    public String getInfor() {
        StringBuffer buf = new StringBuffer();
        // The literal HttpServer is used, not sysId. With ports 8080 and 8081 the text starts
        // "SysId=HttpServer\r\nPort={8080,8081}", followed by a line per transport and per
        // handler.
        buf.append("SysId=HttpServer");
        if (port != null) {
            buf.append("\r\nPort={");
            for (int i = 0; i < port.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                buf.append(port[i]);
            }
            buf.append("}");
        }
        if (transports.size() > 0) {
            buf.append("\r\n-------------------------------------");
            for (Transport module : transports) {
                buf.append("\r\n");
                buf.append(module.getInfor());
            }
        }
        if (handlers.size() > 0) {
            buf.append("\r\n-------------------------------------");
            for (WsHandler module : handlers) {
                buf.append("\r\n");
                buf.append(module.getInfor());
            }
        }
        return buf.toString();
    }

    @Override
    public String listTransports() {
        StringBuffer buf = new StringBuffer("\r\n----------------Http-----------------\r\n");
        // Header and rows pass the same format arguments per column, so the columns line up.
        buf.append(CommandUtils.format("idx", 1, 6));
        buf.append(CommandUtils.format("id", 1, 12));
        buf.append(CommandUtils.format("sysid", 1, 12));
        buf.append(CommandUtils.format("bounded", 1, 8));
        if (transports != null && transports.size() != 0) {
            for (int i = 0; i < transports.size(); i++) {
                buf.append("\r\n");
                buf.append(CommandUtils.format("" + (i + 1), 1, 6));
                buf.append(CommandUtils.format(transports.get(i).getIdString(), 1, 12));
                buf.append(CommandUtils.format(transports.get(i).getSysId(), 1, 12));
                buf.append(CommandUtils.format("" + transports.get(i).isRegisted(), 1, 8));
            }
        } else {
            buf.append("\r\nno connected vasp");
        }
        return buf.toString();
    }

    /**
     * Returns the live vector, not a copy; adding to it directly skips the server registration
     * that addWsHandler does.
     */
    public Vector<WsHandler> getHandlers() {
        return handlers;
    }

    public Vector<FileHttpd> getHttps() {
        return https;
    }

    /**
     * Unlike the other getters, this returns a copy, and an empty array while port is null.
     */
    public int[] getPort() {
        if (port == null) {
            return new int[0];
        }
        int[] p = new int[port.length];
        System.arraycopy(port, 0, p, 0, port.length);
        return p;
    }

    public Vector<Transport> getTransports() {
        return transports;
    }
}
