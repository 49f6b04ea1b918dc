/*
 * Fans each incoming message out to a set of event modules read from the "event" section of
 * module.conf, and lets an operator reload that set or list it through text commands. The module
 * array, the queue given to the modules and every change to them are guarded by one lock, so a
 * dispatch never sees the array half-replaced by a reload. Construction loads the modules first
 * and only then hands them the queue; reload repeats both steps in the same order. The object also
 * registers itself as a management agent, logging any registration failure and carrying on.
 */
package event;

import java.io.File;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import transport.message.Message;

import utils.AgentMX;
import utils.Config;
import utils.Queue;

import vasp.CommandRequest;
import vasp.CommandResponse;
import vasp.Commandable;
import vasp.utils.CommandUtils;
import vasp.utils.ModuleLoader;

public class EventImpl extends AgentMX implements EventInterface, Commandable {
	/**
	 * Replaced as a whole array on reload, never edited in place; onEvent, setQueue and destroy
	 * walk it under lock.
	 */
	EventInterface[] modules;
	Queue queue;
	Logger logger;
	/**
	 * Single monitor shared by onEvent, reload, destroy and setQueue.
	 */
	Object lock = new Object();

	public EventImpl(Queue queue) {
		logger = Logger.getLogger(EventImpl.class);
		String configFile = Config.getConfigDir() + File.separator
				+ "module.conf";
		ModuleLoader loader = new ModuleLoader();
		// The empty array stands for "no previous modules" on the first load.
		modules = loader.loadConfig(configFile, "event",
				new EventInterface[0]);
		setQueue(queue);
		try {
			// Registration errors are only logged, so the object is still usable without a
			// management agent.
			registerAgent("smsws.gateway:type=Events");
		} catch (MalformedObjectNameException ex) {
			logger.error("register service agent error");
			logger.error("exception:" + ex.toString());
		} catch (InstanceAlreadyExistsException ex) {
			logger.error("register service agent error");
			logger.error("exception:" + ex.toString());
		} catch (MBeanRegistrationException ex) {
			logger.error("register service agent error");
			logger.error("exception:" + ex.toString());
		} catch (NotCompliantMBeanException ex) {
			logger.error("register service agent error");
			logger.error("exception:" + ex.toString());
		}
	}

	@Override
	public void onEvent(Message message) {
		// Modules run one after another on the caller's thread, so a slow module delays every
		// later module and blocks any reload until dispatch ends.
		synchronized (lock) {
			for (EventInterface module : modules) {
				module.onEvent(message);
			}
		}

	}

	@Override
	public void reload() {
		synchronized (lock) {
			String configFile = Config.getConfigDir() + File.separator
					+ "module.conf";
			ModuleLoader loader = new ModuleLoader();
			// The current array is handed in as the previous set, the way the constructor hands in
			// an empty one.
			modules = loader.loadConfig(configFile, "event",
					modules);
			// A module loaded anew by this reload needs the queue as well.
			setQueue(queue);
		}
	}

	@Override
	public void destroy() {
		logger.info("destroy all service module modules");
		// Modules are destroyed under the lock before the agent is unregistered.
		synchronized (lock) {
			for (EventInterface module : modules) {
				module.destroy();
			}
		}
		try {
			unregisterAgent("smsws.gateway:type=Events");
		} catch (MalformedObjectNameException ex) {
			logger.info("unregister agent error:" + ex.toString());
			logger.error("exception:" + ex.toString());
		} catch (InstanceNotFoundException ex) {
			logger.info("unregister agent error:" + ex.toString());
			logger.error("exception:" + ex.toString());
		} catch (MBeanRegistrationException ex) {
			logger.info("unregister agent error:" + ex.toString());
			logger.error("exception:" + ex.toString());
		}
	}

	@Override
	public void setQueue(Queue queue) {
		// Called from reload while the lock is already held; Java monitors are reentrant, so this
		// nested block does not deadlock.
		synchronized (lock) {
			this.queue = queue;
			for (EventInterface module : modules) {
				module.setQueue(queue);
			}
		}
	}

	@Override
	public CommandResponse exec(CommandRequest cmdRequest) {
		// Recognised commands are "reload", "show events" and "show event <name>"; any other shape
		// gets "invalid command".
		String id = cmdRequest.getIndentify();
		String[] args = cmdRequest.getArgs();
		if ("reload".equals(id)) {
			reload();
			return cmdRequest.createResponse("event module has been reloaded");
		} else if ("show".equals(id) && args != null && args.length == 1
				&& "events".equals(args[0])) {
			return cmdRequest.createResponse(getInfor());
		} else if ("show".equals(id) && args != null && args.length == 2
				&& args[1] != null && "event".equals(args[0])) {
			// The search is a case-sensitive match on getName and returns the first module that
			// matches.
			if (modules != null && modules.length > 0) {
				for (int i = 0; i < modules.length; i++) {
					if (args[1].equals(modules[i].getName())) {
						return cmdRequest.createResponse(modules[i].getInfor());
					}
				}
			}
			return cmdRequest.createResponse("invalid event module name");
		}
		return cmdRequest.createResponse("invalid command");
	}

	@Override
	public String getInfor() {
		StringBuffer buff = new StringBuffer();
		buff.append(CommandUtils.format("id", 1, 12));
		buff.append(CommandUtils.format("name", 1, 25));
		if (modules != null && modules.length > 0) {
			for (int i = 0; i < modules.length; i++) {
				buff.append("\r\n");
				// Row ids start at 1, so the first module is listed as 1, not 0.
				String idx = "" + (i + 1);
				buff.append(CommandUtils.format(idx, 1, 12));
				buff.append(CommandUtils.format(modules[i].getName(), 1, 25));
			}
		}
		return buff.toString();
	}

	@Override
	public String getName() {
		return "EventImpl";
	}
}
