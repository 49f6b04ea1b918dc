/*
 * Runs a worker thread that calls the subclass's process() in a loop, offered as an MBean with
 * start, stop and restart operations. start() makes the thread only when none is held, stop() sets
 * the flag, drops the thread and interrupts it, and run() ends once either the flag is set or the
 * held thread is no longer the one running.
 */
package utils;

import javax.management.MBeanOperationInfo;

import org.apache.log4j.Logger;

/**
 * A named thread that calls process() again and again until stop(). It is also an MBean with the
 * "start", "stop" and "restart" operations.
 */
public abstract class ProcessThread extends AgentMX implements Runnable {

    protected Object lock = new Object();
    protected String threadName;
    protected volatile boolean stopping = true;
    protected volatile Thread thread;

    public ProcessThread(String threadName) {
        this.threadName = threadName;
        this.logger = Logger.getLogger(threadName);
    }

    protected abstract void process();

    public void run() {
        Thread current = Thread.currentThread();
        // The identity check ends an old loop after restart even if it reads stopping as false
        // again, because restart() clears the flag at once.
        while (!stopping && thread == current) {
            try {
                process();
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        stopping = false;
        thread = new Thread(this, threadName);
        thread.start();
        logger.info(threadName + " is started");
    }

    public synchronized void stop() {
        stopping = true;
        Thread t = thread;
        thread = null;
        // A thread that calls stop() from inside process() is not interrupted.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
        }
        logger.info(threadName + " is stopped");
    }

    public void restart() {
        stop();
        start();
    }

    public void destroy() {
        stop();
    }

    public boolean isStopping() {
        return stopping;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
        Thread t = thread;
        if (t != null) {
            t.setName(threadName);
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public String getInfor() {
        return "Thread=" + threadName + "\r\nRunning=" + (thread != null);
    }

    @Override
    protected MBeanOperationInfo[] buildOperations() {
        return actions(super.buildOperations(), "start", "stop", "restart");
    }
}
