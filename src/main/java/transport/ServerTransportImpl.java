/*
 * Composite server transport built on the parent's config-loaded transport set. It hands one
 * gateway authenticator to each member that can take one, and it renders a text table of the
 * members. The authenticator is stored so that reload can pass it to the new member set as well.
 */
package transport;

import utils.Queue;

import vasp.GwAuthenticator;
import vasp.utils.CommandUtils;

public class ServerTransportImpl extends TransportImpl implements ServerTransport{

	/**
	 * Stays null when the one-argument constructor is used; reload passes whatever is stored here.
	 */
	protected GwAuthenticator authen;

	public ServerTransportImpl(Queue rx) {
		super(rx);
	}
	
	public ServerTransportImpl(Queue rx,GwAuthenticator authen) {
		super(rx);
		// Runs after super has loaded the members, so the loop in setAuthen already reaches them.
		this.setAuthen(authen);
	}
	
	/**
	 * Only members implementing AuthenticatedServerTransport receive the authenticator; other
	 * members are skipped.
	 */
	public void setAuthen(GwAuthenticator authen) {
		this.authen = authen;
		synchronized (lock) {
			for(Transport module:transports){
				if(module instanceof AuthenticatedServerTransport){
					((AuthenticatedServerTransport)module).setAuthen(authen);
				}
			}
		}
	}

	@Override
	public void reload() {
		super.reload();
		// A transport loaded anew by the reload needs the authenticator as well.
		setAuthen(authen);
	}

	@Override
	public String listTransports(){
		// Three header columns come first, then one getInfor block per member, or a notice when
		// none are loaded.
		StringBuffer buf = new StringBuffer();
		buf.append(CommandUtils.format("id", 1, 12));
		buf.append(CommandUtils.format("sysid", 1, 12));
		buf.append(CommandUtils.format("type",1,12));
		if(transports == null || transports.length==0){
			buf.append("no connected vasp");
		}else{
			for(Transport module:transports){
				buf.append(module.getInfor());
			}
		}
		return buf.toString();
	}
}
