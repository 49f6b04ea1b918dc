/*
 * Listener whose process hook BusinessProcess calls instead of routing each dequeued item.
 */
package vasp.listener;

public class AutoProcessListener extends DefaultServiceListener {

    public void process() {
    }
}
