/*
 * Chains the filter modules configured under "filter" in module.conf of the config directory and
 * exposes them as one filter and one command target. filter passes a message through the modules
 * in array order and returns the first result that is not OK, including null; if every module
 * returns OK, so does the chain. filter, reload and the module loop in destroy all hold lock, so
 * reload cannot swap the array while a message is being checked. exec routes reload, show and
 * clear commands to the module named by args[1], forwarding the request to modules that implement
 * Commandable.
 */
package filter;

import java.io.File;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import transport.message.ServiceMessage;

import utils.AgentMX;
import utils.Config;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.utils.CommandUtils;
import vasp.utils.ModuleLoader;

/**
 * <p>
 * Description:过虑管理控制端
 * </p>
 */
public class ServiceFilterImpl extends AgentMX implements ServiceFilter,Commandable {
	/**
	 * Loaded by ModuleLoader; exec and getInfor read it without holding lock.
	 */
	ServiceFilter[] modules;

	Logger logger;
	
	/**
	 * Guards modules against reload replacing the array while filter or destroy iterates over it.
	 */
	Object lock = new Object();

	public ServiceFilterImpl() {
		this.logger = Logger.getLogger("Smsgate");
		String configFile = Config.getConfigDir() + File.separator + "module.conf";
		ModuleLoader loader = new ModuleLoader();
		modules = loader.loadConfig(configFile, "filter",
				new ServiceFilter[0]);
		try {
			this.registerAgent("smsws.gateway:type=Filters");
		}
		catch (MalformedObjectNameException ex) {
			this.logger.error("register service agent error");
			this.logger.error("exception:" + ex.toString());
		}
		catch (InstanceAlreadyExistsException ex) {
			this.logger.error("register service agent error");
			this.logger.error("exception:" + ex.toString());
		}
		catch (MBeanRegistrationException ex) {
			this.logger.error("register service agent error");
			this.logger.error("exception:" + ex.toString());
		}
		catch (NotCompliantMBeanException ex) {
			this.logger.error("register service agent error");
			this.logger.error("exception:" + ex.toString());
		}
	}

	public String filter(ServiceMessage message) {
		synchronized (lock) {
			for (ServiceFilter module:modules) {
				String s = module.filter(message);
				// Short-circuits: if the first module returns IGNORE, later modules never see the
				// message and IGNORE is returned.
				if (s == null || !s.equals(OK)) {
					return s;
				}
			}
			return OK;
		}
	}

	public void reload() {
		synchronized (lock) {
			String configFile = Config.getConfigDir() + File.separator + "module.conf";
			ModuleLoader loader = new ModuleLoader();
			// The current array is passed back to the loader, unlike the empty array used in the
			// constructor.
			modules = loader.loadConfig(configFile, "filter",
					modules);
		}
	}

	public void destroy() {
		logger.info("destroy all service module modules");
		synchronized (lock) {
			// Modules are destroyed under the lock, and the JMX agent is then unregistered outside
			// it; unregistration errors are only logged.
			for (ServiceFilter module:modules) {
				module.destroy();
			}
		}
		try {
			this.unregisterAgent("smsws.gateway:type=Filters");
		} catch (MalformedObjectNameException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		} catch (InstanceNotFoundException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		} catch (MBeanRegistrationException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		}
	}

	public CommandResponse exec(CommandRequest cmdRequest) {
		String id = cmdRequest.getIndentify();
		String[] args = cmdRequest.getArgs();
		if("reload".equals(id) && args.length>=2){
			if(modules!=null  && modules.length>0){
				for(int i=0;i<this.modules.length;i++){
					if(args[1].equals(modules[i].getName())){
						// With exactly two args the module itself is reloaded. Longer requests go
						// whole to a Commandable module, so an AntiSpam subclass named "antispam"
						// receives args[2] as its spam module name. A matching module that is not
						// Commandable falls through to the invalid-name reply.
						if(args.length ==2){
							this.modules[i].reload();
							return cmdRequest.createResponse("the filter module "+
									args[1]+" has been reloaded");
						}else{
							if(modules[i] instanceof Commandable){
								return ((Commandable)this.modules[i]).exec(cmdRequest);
							}
						}
					}
				}
			}
			return cmdRequest.createResponse("invalid filter module name");
		}else if("show".equals(id) && args.length>=2){
			if(modules!=null && modules.length>0){
				for(int i=0;i<this.modules.length;i++){
					if(args[1].equals(modules[i].getName())){
						// Two args return the module's getInfor table; more args are forwarded as
						// in reload.
						if(args.length ==2){
							return cmdRequest.createResponse(this.modules[i].getInfor());
						}else{
							if(this.modules[i] instanceof Commandable){
								return ((Commandable)this.modules[i]).exec(cmdRequest);
							}
						}
					}
				}
			}
			return cmdRequest.createResponse("invalid filter module name");
		}else if("clear".equals(id) && args.length>=2){
			if(modules!=null && modules.length>0){
				for(int i=0;i<this.modules.length;i++){
					// Clear has no local handling: only a Commandable module with the matching
					// name can take it.
					if(args[1].equals(modules[i].getName())
							&& this.modules[i] instanceof Commandable){
						return ((Commandable)this.modules[i]).exec(cmdRequest);
					}
				}
			}
			return cmdRequest.createResponse("invalid filter module name");
		}else{
			return cmdRequest.createResponse("invalid command");
		}
	}

	public String getInfor() {
		StringBuffer buff = new StringBuffer();
		buff.append(CommandUtils.format("id", 1,12));
		buff.append(CommandUtils.format("name", 1,25));
		// Same table layout as AntiSpam.getInfor: a header row, then one CRLF-separated row per
		// module, numbered from 1.
		int id = 1;
		if(modules!=null && modules.length>0){
			for(int i=0;i<this.modules.length;i++){
				buff.append("\r\n");
				String idx = String.valueOf(id++);
				buff.append(CommandUtils.format(idx, 1,12));
				buff.append(CommandUtils.format(modules[i].getName(), 1,25));
			}
		}
		return buff.toString();
	}

	public String getName() {
		return "FilterImpl";
	}
}
