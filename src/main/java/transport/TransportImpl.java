/*
 * Composite transport that loads its members from the transport section of module.conf in the
 * config directory and fans each call out to them. Lifecycle, system id and receiver queue calls
 * go to every member in array order. enTx routes a service message to the first member that claims
 * it. The lifecycle, routing and setter loops take the shared lock, which reload also holds while
 * it replaces the member array. exec answers operator commands by listing members or delegating to
 * them.
 */
package transport;

import java.io.File;

import org.apache.log4j.Logger;

import transport.message.Message;
import transport.message.ServiceMessage;

import utils.Config;
import utils.Queue;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.utils.ModuleLoader;

public class TransportImpl implements LoadableTransport,Commandable {
	
	/**
	 * Member transports; reload replaces this array, so loops over it run under the lock.
	 */
	protected Transport[] transports;
	protected String sysId;
	protected Queue rx;
	protected Logger logger;
	/**
	 * Keeps the member loops and the array replacement in reload from overlapping.
	 */
	protected Object lock = new Object();
	
	public TransportImpl(Queue rx) {
		// No system id is set until setSysId is called.
		this(null,rx);
	}
	
	public TransportImpl(String sysId, Queue rx) {
		this.sysId = sysId;
		this.rx = rx;
		this.logger = Logger.getLogger(TransportImpl.class);
		String configFile = Config.getConfigDir() + File.separator
				+ "module.conf";
		ModuleLoader loader = new ModuleLoader();
		// An empty array is passed here, where reload passes the current member set instead.
		this.transports = loader.loadConfig(configFile, "transport",new Transport[] {});
		// Hands the queue to every freshly loaded member.
		this.setReceiverQueue(rx);
	}
	
	public void reload() {
		logger.info("load all transports");
		synchronized (lock) {
			// Ensures the loader is given a non-null array even if none was ever set.
			if (transports == null) {
				transports = new Transport[0];
			}
			String configFile = Config.getConfigDir() + File.separator
					+ "module.conf";
			logger.info("loading transport modules  in file: " + configFile);
			ModuleLoader loader = new ModuleLoader();
			// The loader's result replaces the whole member set while the lock is still held.
			transports = loader.loadConfig(configFile, "transport", transports);
			// A transport loaded anew by this reload needs the receiver queue as well.
			setReceiverQueue(rx);
		}
	}
	
	@Override
	public boolean isRegister(ServiceMessage response) {
		synchronized (lock) {
			for (Transport module : transports) {
				if (module.isRegister(response)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean isRequestFrom(ServiceMessage response) {
		synchronized (lock) {
			for (Transport module : transports) {
				if (module.isRequestFrom(response)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void setSysId(String sysId) {
		this.sysId = sysId;
		synchronized (lock) {
			for (Transport module : transports) {
				module.setSysId(sysId);
			}
		}
	}
	
	@Override
	public void setReceiverQueue(Queue rx) {
		this.rx = rx;
		synchronized (lock) {
			for (Transport module : transports) {
				module.setReceiverQueue(rx);
			}
		}
	}
	
	@Override
	public boolean isRegisted() {
		// The composite always reports itself registered.
		return true;
	}

	@Override
	public String getSysId() {
		return sysId;
	}
	
	@Override
	public int enTx(Message message) {
		// Messages that are not service messages are logged and dropped, yet the call still
		// returns SUCCESS.
		if (!(message instanceof ServiceMessage)) {
			logger.info("message type is not support, transport is dropt message now");
			return SUCCESS;
		}

		ServiceMessage svmessage = (ServiceMessage) message;
		String gatewayId = svmessage.getGateway();
		synchronized (lock) {
			// A message naming a gateway goes first to the first member that says the message came
			// from it. If no member does, or no gateway is named, routing falls back to
			// registration.
			if (gatewayId != null) {
				for (Transport module : transports) {
					if (module.isRequestFrom(svmessage) ) {
						return module.enTx(svmessage);
					}
				}
			}
			logger.info("anonymous source module,"
					+ " routing by config file");
			for (Transport module : transports) {
				if (module.isRegister(svmessage)) {
					return module.enTx(svmessage);
				}
			}
			// No member matched, so the message is discarded and SUCCESS is returned.
			logger.info("routing is failure, message is now dropt");
			return SUCCESS;
		}
	}

	@Override
	public void start() {
		logger.info("starting all transports");
		// Members start in array order under the lock, so a concurrent reload waits until all of
		// them have started.
		synchronized (lock) {
			for (Transport module : transports) {
				module.start();
			}
		}
		logger.info("all transports are started");
	}
	
	@Override
	public void stop() {
		logger.info("stop all transports");
		synchronized (lock) {
			for (Transport module : transports) {
				module.stop();
			}
		}
		logger.info("all transports are stopped");
	}

	@Override
	public void restart() {
		logger.info("restarting all transports");
		synchronized (lock) {
			for (Transport module : transports) {
				module.restart();
			}
		}
	}

	@Override
	public void destroy() {
		logger.info("destroy all transports");
		synchronized (lock) {
			for (Transport module : transports) {
				module.destroy();
			}
		}
	}
	
	@Override
	public String getIdString() {
		return "transport";
	}

	@Override
	public CommandResponse exec(CommandRequest cmd) {
		String id = cmd.getIndentify();
		String[] args = cmd.getArgs();
		if("show".equals(id) && args != null && args.length == 1
				&& "vasps".equals(args[0])){
			StringBuffer buff = new StringBuffer();
			for(Transport transport:transports){
				if(transport instanceof ServerTransport){
					buff.append(((ServerTransport) transport).listTransports());
				}
			}
			return cmd.createResponse(buff.toString());
		}else if(("show".equals(id) || "stop".equals(id)) && args != null && args.length == 2
				&& "vasp".equals(args[0])){ 
			for (Transport module : transports) {
				if (module instanceof Commandable) {
					CommandResponse response = ((Commandable) module).exec(cmd);
					if(response != null){
						return response;
					}
				}
			}
			return cmd.createResponse("vasp name not found");
		}
		return cmd.createResponse("invalid command");
	}
	
	@Override
	public String getInfor(){
		// A null array counts as zero members.
		int transportCount = transports != null ? transports.length : 0;
		StringBuffer buf = new StringBuffer();
		buf.append("SysId="+sysId);
		// Reports the current number of entries in the receiver queue.
		buf.append("\r\nQueue="+rx.size());
		buf.append("\r\nTransports="+transportCount);
		return buf.toString();
	}
}
