/*
 * Contract for a message transport module: lifecycle calls, routing tests on service messages,
 * delivery through enTx, and wiring of a system id and a receiver queue.
 */
package transport;

import transport.message.Message;
import transport.message.ServiceMessage;

import utils.Queue;

import vasp.Module;

public interface Transport extends Module{

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	/**
	 * Implicitly public static final like the two above, as every interface field is.
	 */
	public final int UNPROCESS = 2;

	
	public boolean isRegisted();

	public String getSysId();

	public String getIdString();

	public int enTx(Message message);

	public void start();

	public void stop();

	public void restart();

	public void destroy();

	public boolean isRegister(ServiceMessage response);
	
	public boolean isRequestFrom(ServiceMessage response);
	
	public void setReceiverQueue(Queue receiverQueue);

	public void setSysId(String sysId);
	
	public String getInfor();
}
