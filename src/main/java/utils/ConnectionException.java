/*
 * Thrown by DataStores when the database is unconfigured or a connection fails, keeping any
 * SQLException as its cause.
 */
package utils;

/**
 * No database connection could be had.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
