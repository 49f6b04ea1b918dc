package transport;

import vasp.Module;

public abstract interface LoadableTransport extends Transport,Module{

	/**
	 * Re-reads the module configuration to refresh the set of transports.
	 */
	public abstract void reload();
}
