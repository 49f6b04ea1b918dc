/*
 * Callback contract for handling a transport Message; here it receives outgoing responses.
 */
package vasp;

import transport.message.Message;

public interface MessageProcess {
    public void process(Message msg);
}
