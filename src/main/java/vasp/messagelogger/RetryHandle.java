/*
 * Callback given a message whose log write is being retried.
 */
package vasp.messagelogger;

import transport.message.Message;

public interface RetryHandle {

    public void onRetry(Message message);
}
