/*
 * Logs requests in batches to a database table through the DatabaseLog thread, with hooks that a
 * subclass overrides for the message type and its own columns. log() filters with isLogged before
 * queueing. insert() binds the shared columns, calls setValues for columns 5 to 7 and runs
 * everything as one statement batch, and a refused batch goes message by message to the file log
 * that bears this logger's name. The logger is registered as an MBean when built and unregistered
 * on destroy.
 */
package vasp.messagelogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import javax.management.JMException;

import transport.message.Message;
import transport.message.Request;
import transport.message.ServiceMessage;

/**
 * Writes each request (MO) as a row of the mo_log table; its settings are config/molog.conf. A
 * batch the database refuses goes to the file log of the same name.
 */
public class MoLog extends AbsServiceLog {

    protected String table;

    public MoLog() throws Exception {
        this("MoLog", "molog.conf", "mo_log");
    }

    protected MoLog(String name, String configFile, String table) throws Exception {
        super(name, configFile);
        this.table = table;
        fileLog = FileServiceLog.getFileServiceLog(name);
        try {
            // A failed registration is only logged; logging goes on without the bean.
            registerAgent("smsws.gateway:type=MessageLogs,name=" + name);
        } catch (JMException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Messages of the other kind are not logged.
     */
    @Override
    public void log(Message message) {
        // Filtering before the queue keeps other message kinds out, so the casts in insert() and
        // setValues see only the logged type.
        if (isLogged(message)) {
            super.log(message);
        }
    }

    protected boolean isLogged(Message message) {
        return message instanceof Request;
    }

    /**
     * Sets the content (5), status (6) and time (7) of the row.
     */
    protected void setValues(PreparedStatement st, Message message) throws SQLException {
        Request request = (Request) message;
        st.setString(5, request.getContent());
        st.setInt(6, request.getStatus());
        st.setTimestamp(7, new Timestamp(request.getTime()));
    }

    @Override
    protected void insert(Vector<Message> messages) throws Exception {
        // One prepared statement serves the whole batch. The table name is joined into the SQL,
        // not bound, because placeholders cannot name a table.
        PreparedStatement st = datastore.prepareStatement("insert into " + table
                + " (sessionid, serviceid, sender, receiver, content, status, msgtime, gateway)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            for (Message message : messages) {
                ServiceMessage sm = (ServiceMessage) message;
                st.setString(1, sm.getSessionId());
                st.setString(2, sm.getServiceId());
                st.setString(3, sm.getSender());
                st.setString(4, sm.getReceiver());
                // setValues fills the middle columns between the shared ones, so a subclass binds
                // only its own fields.
                setValues(st, message);
                st.setString(8, sm.getGateway());
                st.addBatch();
            }
            // If executeBatch throws, finally still closes the statement, and flush() hands the
            // whole batch to onInsertFail.
            st.executeBatch();
        } finally {
            st.close();
        }
        logger.info(messages.size() + " messages are written to " + table);
    }

    @Override
    protected void onInsertFail(Vector<Message> messages) {
        logger.warn(messages.size() + " messages go to the file log " + threadName);
        for (Message message : messages) {
            // The refused batch is written to the file log one message at a time.
            fileLog.log(message);
        }
    }

    @Override
    public String getName() {
        return threadName;
    }

    @Override
    public int getMaxSessionId() {
        return getMaxSessionId(table);
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            // The bean is unregistered under the name built from threadName, the same form used to
            // register it.
            unregisterAgent("smsws.gateway:type=MessageLogs,name=" + threadName);
        } catch (JMException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
