/*
 * Abstract base filter that owns one SpamModule per name returned by the subclass's loadSpamModule
 * and answers console commands about them. reload, which the constructor calls, destroys the
 * current modules, empties the list and builds new ones. When DataStores reports it is not
 * instanced, reload only logs a warning and keeps the list as it was. exec picks a module by
 * comparing args[2] with each module name.
 */
package filter;

import java.util.Vector;

import org.apache.log4j.Logger;

import utils.DataStores;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.utils.CommandUtils;

public abstract class AntiSpam implements ServiceFilter,Commandable{
	protected Vector<SpamModule> spamModules;
	protected Logger logger;
	public AntiSpam(){
		this.spamModules = new Vector<SpamModule>();
		this.logger = Logger.getLogger("antispam");
		// reload runs here, inside the superclass constructor, so a subclass's loadSpamModule
		// executes before that subclass's own fields are initialized and must not depend on them.
		this.reload();
	}
	protected abstract String[] loadSpamModule();

	public void reload() {
		if(!DataStores.isInstanced()){
			logger.warn("the DataStores hasn't been instanced, " +
					"can't load or reload this AntiSpam");
			return;
		}
		for(SpamModule spamModule:this.spamModules){
			spamModule.destroy();
		}
		this.spamModules.clear();
		String[] spamModuleNames = this.loadSpamModule();
		// A null or empty name array leaves the list empty, so exec then finds no module for any
		// name.
		if(spamModuleNames!=null && spamModuleNames.length>0){
			for(String spamModuleName:spamModuleNames){
				SpamModule sModule = new SpamModule(spamModuleName);
				this.spamModules.add(sModule);
			}
		}
	}
	public void destroy(){
		// Modules are destroyed but stay in the list; only reload clears it.
		for(SpamModule spamModule:this.spamModules){
			spamModule.destroy();
		}
	}
	/**
	 * Returns the first module whose name equals the given one, or null when none matches.
	 */
	protected SpamModule getSpamModule(String name){
		for(SpamModule spamModule:this.spamModules){
			if(spamModule.getName().equals(name)){
				return spamModule;
			}
		}
		return null;
	}
	public CommandResponse exec(CommandRequest cmdRequest) {
		String id = cmdRequest.getIndentify();
		String[] args = cmdRequest.getArgs();
		// args[2] carries the spam module name; a matching module is reloaded and the method
		// returns at once, while a miss falls through to the invalid-name reply.
		if("reload".equals(id) && args.length>=3){
			if(this.spamModules.size()>0){
				for(int i=0;i<this.spamModules.size();i++){
					SpamModule module = this.spamModules.get(i);
					if(args[2].equals(module.getName())){
						module.reload();
						return cmdRequest.createResponse("the antispam module "+
								args[2]+" has been reloaded");
					}
				}
			}
			return cmdRequest.createResponse("invalid spam module name");
		}else if("show".equals(id) && args.length>=3){
			if(this.spamModules.size()>0){
				for(int i=0;i<this.spamModules.size();i++){
					SpamModule module = this.spamModules.get(i);
					if(args[2].equals(module.getName())){
						// Exactly three args returns the module's info; five args with args[3] =
						// "request" passes args[4] to showRequests. Any other length, such as
						// four, ends in the invalid-name reply even when the name was found.
						if(args.length == 3){
							return cmdRequest.createResponse(module.getInfor());
						}else if("request".equals(args[3]) && args.length==5){
							module.showRequests(args[4]);
							return cmdRequest.createResponse("show request " +
									"in log file");
						}
					}
				}
			}
			return cmdRequest.createResponse("invalid spam module name");
		}else if("clear".equals(id) && args.length>=3){
			if(this.spamModules.size()>0){
				for(int i=0;i<this.spamModules.size();i++){
					SpamModule module = this.spamModules.get(i);
					if(args[2].equals(module.getName())){
						// Only the five-arg form with args[3] = "request" clears anything; a
						// three-arg clear of a valid name still gets the invalid-name reply.
						if(args.length==5 && "request".equals(args[3])){
							module.clearRequests(args[4]);
							return cmdRequest.createResponse("all request of "+
									args[4]+" in spam module was cleared");
						}
					}
				}
			}
			return cmdRequest.createResponse("invalid spam module name");
		}else{
			return cmdRequest.createResponse("invalid command");
		}
	}
	public String getInfor() {
		StringBuffer buff = new StringBuffer();
		buff.append(CommandUtils.format("id", 1,12));
		buff.append(CommandUtils.format("name", 1,25));
		int id = 1;
		if(this.spamModules.size()>0){
			for(int i=0;i<this.spamModules.size();i++){
				buff.append("\r\n");
				String idx = String.valueOf(id++);
				buff.append(CommandUtils.format(idx, 1,12));
				buff.append(CommandUtils.format(this.spamModules.get(i).
						getName(), 1,25));
			}
		}
		return buff.toString();
	}
	public String getName() {
		return "antispam";
	}

}
