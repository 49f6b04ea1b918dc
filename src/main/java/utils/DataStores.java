package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The gateway's database over JDBC. init loads the driver and connects; with pooling the one
 * connection is kept and tested with the sqlcheck query before each reuse, without it a new
 * connection is opened for each use and the previous one is closed.
 */
public class DataStores {

    private static Logger logger = Logger.getLogger(DataStores.class);
    private static String connection;
    private static String username;
    private static String password;
    private static String sqlcheck;
    private static boolean pooling;
    private static boolean instanced;
    private static Connection conn;

    public static synchronized void init(String driver, String connection, String username,
            String password, String sqlcheck, boolean pooling) throws ClassNotFoundException,
            ConnectionException {
        instanced = false;
        close();
        Class.forName(driver);
        DataStores.connection = connection;
        DataStores.username = username;
        DataStores.password = password;
        DataStores.sqlcheck = sqlcheck;
        DataStores.pooling = pooling;
        getConnection();
        instanced = true;
        logger.info("database connected: " + connection);
    }

    public static boolean isInstanced() {
        return instanced;
    }

    /**
     * The current connection, tested with the sqlcheck query, or a new one when it fails.
     */
    public static synchronized Connection getConnection() throws ConnectionException {
        if (conn != null && pooling) {
            try {
                Statement st = conn.createStatement();
                st.executeQuery(sqlcheck).close();
                st.close();
                return conn;
            } catch (SQLException ex) {
                logger.warn("connection check failed, reconnect: " + ex.getMessage());
            }
        }
        close();
        if (connection == null) {
            throw new ConnectionException("the database is not configured");
        }
        try {
            conn = DriverManager.getConnection(connection, username, password);
            return conn;
        } catch (SQLException ex) {
            throw new ConnectionException(ex.getMessage(), ex);
        }
    }

    /**
     * The statement is closed with its result set.
     */
    public static ResultSet doQuery(String sql) throws ConnectionException, SQLException {
        Statement st = getConnection().createStatement();
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    private static void close() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                logger.error("fail to close connection:" + ex);
            }
            conn = null;
        }
    }
}
