package transport;

public abstract interface ServerTransport extends LoadableTransport{

	/**
	 * Returns a printable listing of the connected transports, starting with a header row.
	 */
	public abstract String listTransports();
}
