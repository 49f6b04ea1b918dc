package transport;

import vasp.GwAuthenticator;

/**
 * Server transport that can be given a gateway authenticator after construction.
 */
public abstract interface AuthenticatedServerTransport extends ServerTransport{


	public abstract void setAuthen(GwAuthenticator gwAuthen);
}
