package transport;

import transport.message.Message;
import transport.message.ServiceMessage;

import utils.Queue;

import vasp.Module;

public abstract interface Transport extends Module{

	/**
	 * Status codes returned by enTx.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	/**
	 * Interface fields are implicitly public static final, so this is a constant like the two
	 * above.
	 */
	public final int UNPROCESS = 2;

	
	public abstract boolean isRegisted();

	public abstract String getSysId();

	public abstract String getIdString();

	public abstract int enTx(Message message);

	public abstract void start();

	public abstract void stop();

	public abstract void restart();

	public abstract void destroy();

	/**
	 * enTx routes to a child by this check when the gateway check finds no match.
	 */
	public abstract boolean isRegister(ServiceMessage response);
	
	/**
	 * enTx tries this check first, but only when the message carries a gateway id.
	 */
	public abstract boolean isRequestFrom(ServiceMessage response);
	
	public abstract void setReceiverQueue(Queue receiverQueue);

	public abstract void setSysId(String sysId);
	
	public abstract String getInfor();
}
