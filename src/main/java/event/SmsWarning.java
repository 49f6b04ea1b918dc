/*
 * Turns notification messages into SMS warnings: onEvent filters by message type, by the current
 * hour and by a configured module list, then puts an SmsData with the warning text on the queue
 * supplied through setQueue. All settings come from sms-warning.conf through an inner parser that
 * writes straight into this object's fields, both at construction and on reload. The object
 * registers itself as a named management agent and unregisters on destroy.
 */
package event;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import transport.message.Message;
import transport.message.NotifyMessage;
import transport.message.SmsData;

import utils.Config;
import utils.LoadableAgentMX;
import utils.Queue;

import vasp.utils.ConfigParser;
import vasp.utils.VaspUtils;

public class SmsWarning extends LoadableAgentMX implements EventInterface {
	public static final String SMSWARN = "SmsWarning";

	protected String sender;
	protected String[] receiver;
	protected String[] module;
	/**
	 * Inclusive hour-of-day bounds (0 to 23) taken from min_hour and max_hour.
	 */
	int startTime;
	int endTime;
	Queue gateQueue;
	Logger logger = Logger.getLogger(SMSWARN);
	/**
	 * Static, so the value last parsed by any instance is what every instance and getMaxSmsRate
	 * report.
	 */
	private static int max_sms_rate = 100;

	public static String getCurrentEnvironmentNetworkIp() {
		return System.getProperty("com.viettel.mmserver.agent.ip");
	}

	public static int getMaxSmsRate() {
		return max_sms_rate;
	}

	public SmsWarning() {
		super();
		// Settings are loaded before registration, so the agent is visible only once its fields
		// are filled.
		reload();
		try {
			registerAgent("smsws.gateway:type=Events,name=" + SMSWARN);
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

	public void onEvent(Message message) {
		if (!(message instanceof NotifyMessage)) {
			return;
		}
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// With min_hour 8 and max_hour 17, hours 8 through 17 pass, so 17:59 still sends and 18:00
		// does not.
		if (hour < startTime || hour > endTime) {
			return;
		}
		NotifyMessage notify = (NotifyMessage) message;
		if (notify.isIgnore()) {
			return;
		}
		// A notification passes only when its module matches an entry of the configured list,
		// ignoring case; with no list, nothing passes.
		boolean ignore = true;
		if (module != null) {
			for (String mdl : module) {
				if (mdl.equalsIgnoreCase(notify.getModule())) {
					ignore = false;
					break;
				}
			}
		}
		if (ignore) {
			return;
		}
		// The local-host lookup only decides whether a prefix is added; the address in the prefix
		// comes from the system property.
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		String host = "";
		if (addr != null) {
			host = "[SMSGW:" + SmsWarning.getCurrentEnvironmentNetworkIp()
					+ "]";
		}
		
		String warning = host + " " + notify.getName() + " "
				+ notify.getState();
		SmsData smsdata = new SmsData(sender, receiver, warning);
		// Needs setQueue to have been called before the first matching notification.
		gateQueue.enqueue(smsdata);
	}

	public void setQueue(Queue queue) {
		this.gateQueue = queue;
	}

	public void reload() {
		try {
			String configFile = Config.getConfigDir() + File.separator
					+ "sms-warning.conf";
			logger.info("load config file from : " + configFile);
			WarningConfigParser parser = new WarningConfigParser(SMSWARN);
			parser.parser(configFile);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void destroy() {
		// Clearing the receiver list stops later warnings from naming any recipients.
		receiver = null;
		try {
			unregisterAgent("smsws.gateway:type=Events,name=" + SMSWARN);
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

	public String getInfor() {
		StringBuffer buff = new StringBuffer("Sms Warning");
		buff.append("\r\nSender = " + sender);
		buff.append("\r\nReceiver = " + VaspUtils.add(receiver));
		buff.append("\r\nModule = " + VaspUtils.add(module));
		buff.append("\r\nMax_Hour = " + endTime);
		buff.append("\r\nMin_Hour = " + startTime);
		buff.append("\r\nMax_Speed = " + max_sms_rate);
		return buff.toString();
	}

	public String getName() {
		return SMSWARN;
	}

	/**
	 * Inner class, so each recognised key is written directly into the enclosing instance's fields
	 * as it is read.
	 */
	class WarningConfigParser extends ConfigParser {
		public WarningConfigParser(String name) {
			super(name);
		}

		@Override
		protected void onValue(String name, String value) {
			// The base handling runs first, then keys are matched exactly; unknown keys change
			// nothing here.
			super.onValue(name, value);
			if ("sender".equals(name)) {
				sender = value;
			} else if ("min_hour".equals(name)) {
				// Both hour bounds pass 8 as the fallback, so a bad min_hour and a bad max_hour
				// together give a one-hour window at 8.
				startTime = VaspUtils.getInt(value, 8);
			} else if ("max_hour".equals(name)) {
				endTime = VaspUtils.getInt(value, 8);
			} else if ("max_speed".equals(name)) {
				// Passes 100 as the fallback, matching the static initial value.
				max_sms_rate = VaspUtils.getInt(value, 100);
			} 
		}

		@Override
		protected void onValue(String name, String[] value) {
			super.onValue(name, value);
			if ("receiver".equals(name)) {
				receiver = value;
			} else if ("module".equals(name)) {
				module = value;
			}
		}
	}

}
