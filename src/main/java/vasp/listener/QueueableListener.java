/*
 * Listener base that keeps pending requests in a map, keyed by session id or by a caller-chosen
 * key, and expires them. BusinessProcess calls processTimeout before routing each item. Any
 * request older than the timeout is removed and passed to onTimeout. The keys are copied first, so
 * entries can be removed during the loop.
 */
package vasp.listener;

import java.util.HashMap;

import transport.message.Request;

public class QueueableListener extends DefaultServiceListener {

    /**
     * Defaults to 60000 ms. A request expires when the current time minus its getTime exceeds this
     * value. For example, a request stamped at t=0 is removed on the first sweep at t=60001 or
     * later.
     */
    private long timeout = 60 * 1000;
    protected HashMap<Object, Request> requests = new HashMap<Object, Request>();

    protected Request getRequest(String sessionId) {
        return requests.get(sessionId);
    }

    protected Request removeRequest(String sessionId) {
        return requests.remove(sessionId);
    }

    protected void putRequest(Request request) {
        requests.put(request.getSessionId(), request);
    }

    protected void putRequest(Request request, String key) {
        requests.put(key, request);
    }

    protected final void processTimeout() {

        synchronized (requests) {
            Object keys[] = requests.keySet().toArray();
            if (keys != null && keys.length > 0) {
                for (Object key : keys) {
                    Request msg = requests.get(key);
                    if (System.currentTimeMillis() - msg.getTime() > this.getTimeout()) {
                        requests.remove(key);
                        onTimeout(msg);
                    }
                }
            }
        }
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    protected void onTimeout(Request request) {
    }
}
