/*
 * Marks a server transport that can be given a gateway authenticator.
 */
package transport;

import vasp.GwAuthenticator;

public interface AuthenticatedServerTransport extends ServerTransport{


	public void setAuthen(GwAuthenticator gwAuthen);
}
