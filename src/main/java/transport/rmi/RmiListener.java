/*
 * Receives messages pushed over Java RMI and puts authenticated Response messages on the receive
 * queue. export() exports the object through UnicastRemoteObject and binds it under the configured
 * URL, creating a registry on that URL's port and taking an ExportException to mean one already
 * runs there; start() runs export() on a new thread. stop() unexports and unbinds, restart() only
 * rebinds, and reload() chains stop() and start() when the settings change.
 */
package transport.rmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

import transport.message.Message;
import transport.message.Response;

import utils.Protocol;
import utils.Queue;

/**
 * <p>
 * Title: SMSWS
 * </p>
 *
 */
public class RmiListener implements RMITransport {
    private static final long serialVersionUID = 20090409080903L;
    protected Protocol protocol;
    protected Queue rx;
    /**
     * The remote object that is exported and bound is this listener itself, so remote callers
     * invoke process() directly.
     */
    protected RMITransport gateRx = this;
    protected String username;
    protected String password;
    protected transient Logger logger;

    public RmiListener(String url, String username, String password, Queue rx) {
        this.rx = rx;
        logger = Logger.getLogger(RmiListener.class);
        this.username = username;
        this.password = password;
        protocol = new Protocol(url);
    }
    /**
     * Called during deserialization; the transient logger comes back null, so it is recreated
     * before any method logs.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        logger = Logger.getLogger(RmiListener.class);
    }

    @Override
	public void process(String user, String pass, Message message) {
        // Only Response objects with an exact username and password match are queued; any other
        // message or credential pair is dropped with no log entry and no error to the caller.
        if (message instanceof Response && username.equals(user) && password.equals(pass)) {
            ((Response) message).setGateway("rmi");
            rx.enqueue(message);
        }
    }

    public void restart() {
        try {
            String url = protocol.getUrl();
            logger.info("rebind: " + url);
            // rebind replaces whatever is bound under the URL, so this works whether or not the
            // name is still bound; it does not export again, so it follows an earlier export().
            Naming.rebind(url, gateRx);
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void stop() {
        try {
            String url = protocol.getUrl();
            logger.info("unbind: " + url);
            // unexported first, so that a url that is no longer bound does not keep the object
            // exported, which would fail the next export
            UnicastRemoteObject.unexportObject(gateRx, true);
            Naming.unbind(url);
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        } catch (NotBoundException e) {
            logger.error(e.getMessage(), e);
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
        }

    }

    /**
     * Returns at once; export failures are only logged on the new thread, so the caller cannot
     * tell whether binding succeeded.
     */
    public void start() {
        Runnable r = new Runnable() {
            @Override
			public void run() {
                export();
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    protected void export() {
        try {
            logger.info("start rmi server");
            // Port 0 lets the RMI runtime pick the port for remote calls; the URL's port is used
            // only for the registry.
            UnicastRemoteObject.exportObject(gateRx, 0);
            String url = protocol.getUrl();
            int port = protocol.getPort();
            try {
                LocateRegistry.createRegistry(port);
            } catch (ExportException e) {
                logger.info("rmi registry already running on port:" + port);
            }
            logger.info("bind: " + url);
            // bind, unlike the rebind in restart(), fails with AlreadyBoundException when the name
            // is taken; that is logged and the object stays exported.
            Naming.bind(url, gateRx);
            logger.info("start rmi complete");
            logger.info("rmi server listening on port:" + port);
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        } catch (AlreadyBoundException e) {
            logger.error(e.getMessage(), e);
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
        }

    }
    /**
     * Does nothing when URL, username and password all match. Otherwise stop() runs before the
     * fields change, so unbinding uses the old URL; e.g. moving from port 1099 to 2000 unbinds the
     * old name, then start() binds the new one on a new thread.
     */
    public void reload(String url, String username, String password) {
        if (!protocol.getUrl().equals(url) || !this.username.equals(username) || !this.password.equals(password)) {
            stop();
            protocol.setUrl(url);
            this.username = username;
            this.password = password;
            start();
        }
    }
}
