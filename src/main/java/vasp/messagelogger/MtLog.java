package vasp.messagelogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import transport.message.Message;
import transport.message.Response;

/**
 * Writes each response (MT) as a row of the mt_log table, like MoLog; its settings are
 * config/mtlog.conf.
 */
public class MtLog extends MoLog {

    public MtLog() throws Exception {
        super("MtLog", "mtlog.conf", "mt_log");
    }

    @Override
    protected boolean isLogged(Message message) {
        return message instanceof Response;
    }

    /**
     * Byte content is written as text.
     */
    @Override
    protected void setValues(PreparedStatement st, Message message) throws SQLException {
        Response response = (Response) message;
        Object content = response.getContent();
        st.setString(5, content instanceof byte[] ? new String((byte[]) content) : String.valueOf(content));
        st.setInt(6, response.getStatus());
        st.setTimestamp(7, new Timestamp(response.getTime()));
    }
}
