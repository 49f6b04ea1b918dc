package transport.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import transport.message.Message;

/**
 * Remote entry of the gateway: a VASP submits a message with its username and password.
 */
public interface RMITransport extends Remote {

    public void process(String user, String pass, Message message) throws RemoteException;
}
