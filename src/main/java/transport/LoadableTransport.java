/*
 * Makes a transport into a module whose set of member transports can be reloaded.
 */
package transport;

import vasp.Module;

public interface LoadableTransport extends Transport,Module{

	public void reload();
}
