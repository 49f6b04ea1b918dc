/*
 * A loadable transport that can also render a text listing of its transports.
 */
package transport;

public interface ServerTransport extends LoadableTransport{

	public String listTransports();
}
