/*
 * Contract each event module fulfils so the dispatcher can feed, configure and list it.
 */
package event;

import transport.message.Message;

import utils.Queue;

import vasp.Module;

public interface EventInterface extends Module {
	public void onEvent(Message message);

	public void setQueue(Queue queue);

	public String getInfor();

	public String getName();
}
