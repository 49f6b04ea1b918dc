package vasp.messagelogger;

import java.sql.Connection;
import java.util.Vector;

import transport.message.Message;

import utils.DataStores;
import utils.QueuingProcessThreadMX;

/**
 * A thread that writes the queued messages to the database in batches: a batch is written once
 * it holds maxInsertPerTime messages, or maxInsertTimeout ms after its first message came.
 */
public abstract class DatabaseLog extends QueuingProcessThreadMX {

    protected boolean instance;
    protected int maxInsertPerTime = 20;
    protected int maxInsertTimeout = 20000;
    protected Connection datastore;
    protected Vector<Message> batch = new Vector<Message>();
    protected long batchTime;

    public DatabaseLog(String name) {
        super(name);
    }

    @Override
    public synchronized void start() {
        instance = true;
        super.start();
    }

    public void log(Message message) {
        queue.enqueue(message);
    }

    @Override
    protected void process() {
        Object message = queue.dequeue();
        if (message instanceof Message) {
            if (batch.isEmpty()) {
                batchTime = System.currentTimeMillis();
            }
            batch.add((Message) message);
        }
        if (batch.size() >= maxInsertPerTime
                || (!batch.isEmpty() && System.currentTimeMillis() - batchTime >= maxInsertTimeout)) {
            flush();
        }
    }

    /**
     * Writes the current batch; a batch the database refuses goes to onInsertFail.
     */
    protected synchronized void flush() {
        Vector<Message> messages = batch;
        batch = new Vector<Message>();
        if (messages.isEmpty()) {
            return;
        }
        try {
            datastore = DataStores.getConnection();
            insert(messages);
        } catch (Exception ex) {
            logger.error("fail to insert " + messages.size() + " messages: " + ex.getMessage(), ex);
            onInsertFail(messages);
        }
    }

    protected abstract void insert(Vector<Message> messages) throws Exception;

    protected abstract void onInsertFail(Vector<Message> messages);

    /**
     * The messages still queued are written before the thread ends.
     */
    @Override
    public void destroy() {
        Thread worker = thread;
        super.destroy();
        if (worker != null) {
            try {
                // a message the thread has just taken from the queue reaches the batch first
                worker.join();
            } catch (InterruptedException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        while (queue.size() > 0) {
            batch.add((Message) queue.dequeue());
        }
        flush();
        instance = false;
    }

    @Override
    public String getInfor() {
        return super.getInfor() + "\r\nQueue=" + queueSize() + "\r\nBatch=" + maxInsertPerTime
            + "\r\nTimeout=" + maxInsertTimeout;
    }
}
