/*
 * Counts MO and MT messages per service as events arrive and, from a background thread,
 * periodically mails the counts as a text table, then starts the counts over. onEvent and report
 * share the reports list under one lock; process runs on the thread started at the end of
 * construction, ticking once per change of the clock minute and sending a report after enough
 * ticks when the hour lies in the configured window. Mail server, sender, receivers, subject,
 * hours and frequency come from smtp-report.conf, loaded at construction and on reload. A "reload"
 * management operation is added to the agent and routed to reload.
 */
package event;

import com.sun.mail.smtp.SMTPTransport;
import com.viettel.mmserver.base.ProcessThreadMX;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

import transport.message.Message;

import utils.Config;
import utils.Protocol;
import utils.Queue;

import vasp.utils.CommandUtils;
import vasp.utils.ConfigParser;
import vasp.utils.VaspUtils;

public class SmtpReport extends ProcessThreadMX implements EventInterface {
	public static final String SMTP_REPORT = "SmtpReport";
	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	Protocol protocol;
	String user;
	String pass;
	String subject;
	String sender;
	String[] receiver;
	int startTime;
	int endTime;
	/**
	 * Number of minute ticks allowed to pass before a report; a report fires on the tick after
	 * that count.
	 */
	int frequency;

	/**
	 * One entry per service seen since the last report; accessed only under lock.
	 */
	Vector<Report> reports;

	/**
	 * Last clock minute seen by process and the ticks counted since the last report.
	 */
	int lastMinute;
	int minuteCount;
	String lastReport;
	long reportCount;
	Logger smtpLog = Logger.getLogger("smtp");

	public SmtpReport() {
		super(SMTP_REPORT);
		reports = new Vector<Report>();
		// Settings are loaded before the thread starts, so the first report already has a mail
		// server and receivers.
		reload();
		try {
			registerAgent("smsws.gateway:type=Events,name=SmtpReport");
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
		start();
	}

	/**
	 * Each call sleeps about two seconds and then compares minutes, so a minute change is seen at
	 * most about two seconds late.
	 */
	protected void process() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
			logger.info("interrupted:" + ex);
		}
		Calendar c = Calendar.getInstance();
		int currentMinute = c.get(Calendar.MINUTE);
		// Only the minute field is compared, so a tick is counted when the clock minute differs
		// from the last one seen.
		if (currentMinute == lastMinute) {
			return;
		}
		lastMinute = currentMinute;
		minuteCount++;
		// With frequency 8, the counter reaches 9 on the ninth minute change, a report is sent if
		// the hour is in range, and counting restarts at 0; outside the hours the tick is spent
		// without a report.
		if (minuteCount > frequency) {
			int hour = c.get(Calendar.HOUR_OF_DAY);
			if (hour >= startTime && hour <= endTime) {
				report();
			}
			minuteCount = 0;
		}
	}

	public void onEvent(Message message) {
		// Other message types are ignored.
		if (!(message instanceof EventMessage)) {
			return;
		}
		EventMessage eventMessage = (EventMessage) message;
		int type = eventMessage.getType();
		String service = eventMessage.getService();
		if (service == null) {
			// Events with no service name are counted under "smsws".
			service = "smsws";
		}
		synchronized (lock) {
			for (Report report : reports) {
				if (service.equals(report.service)) {
					// type 0 counts as MO, type 1 as MT
					if (type == 0) {
						report.addMo();
					} else if (type == 1) {
						report.addMt();
					}
					return;
				}
			}
			// Indexes are 1-based and restart after each report, because report clears the list.
			int index = reports.size() + 1;
			Report newReport = new Report(index, service);
			// A service first seen with another type still gets a row, with both counts at zero.
			if (type == 0) {
				newReport.addMo();
			} else if (type == 1) {
				newReport.addMt();
			}
			reports.add(newReport);
		}

	}

	public void setQueue(Queue queue) {
	}

	public void destroy() {
		super.destroy();
		try {
			unregisterAgent("smsws.gateway:type=Events,name=SmtpReport");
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

	public void reload() {
		try {
			String configFile = Config.getConfigDir() + File.separator
					+ "smtp-report.conf";
			logger.info("load config file from : " + configFile);
			ReportConfigParser parser = new ReportConfigParser(getThreadName());
			parser.parser(configFile);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected void report() {
		// create traffic report

		StringBuffer buff = new StringBuffer();
		buff.append(CommandUtils.format("IDX", 2, 5));
		buff.append(CommandUtils.format("SERVICE", 0, 30));
		buff.append(CommandUtils.format("MO", 0, 7));
		buff.append(CommandUtils.format("MT", 0, 7));

		// The table is built and the list cleared in one locked step, so no event is counted twice
		// or lost between the two; counts are dropped even when the mail then fails.
		synchronized (lock) {

			for (Report report : reports) {
				buff.append("\r\n");
				buff.append(report.debugString());
			}
			reports.clear();

		}

		// send report via email
		try {
			logger.info("report gateway traffic");
			logger.info("\r\n" + buff.toString());
			smtpLog.info("\r\n" + buff.toString());

			// Assumes a mailurl key has been read; until then protocol is null.
			logger.info("send smtp mail " + protocol.getUrl());
			Properties props = new Properties();
			props.put("mail.transport.protocol", protocol.getProtocol());
			props.put("mail.smtp.host", protocol.getIp());
			props.put("mail.smtp.port", protocol.getPort());
			// The auth flag is false here, so user and pass are not read when sending.
			props.put("mail.smtp.auth", "false");// if auth we need
			// username+password to log
			// into
			// smtp server
			props.put("mail.smtp.quitwait", "false");
			props.put("mail.smtp.connectiontimeout", "60000"); // 60s
			props.put("mail.smtp.timeout", "600000"); // 10m
			// A fresh session is built per report from the current settings, so a reload takes
			// effect on the next report.
			Session session = Session.getInstance(props, null);
			session.setDebug(true);
			MimeMessage message = new MimeMessage(session);
			String mailSubject = subject + " " + VaspUtils.getFullTimeDesp();
			message.setSubject(mailSubject);
			message.setText(buff.toString());
			InternetAddress from = new InternetAddress(sender);
			message.setFrom(from);
			// the first three receivers go to TO, the rest to BCC
			for (int i = 0; i < receiver.length; i++) {
				InternetAddress to = new InternetAddress(receiver[i]);
				if (i < 3) {
					message.addRecipient(javax.mail.Message.RecipientType.TO, to);
				} else {
					message.addRecipient(javax.mail.Message.RecipientType.BCC, to);
				}
			}
			// The cast holds only when the configured protocol maps to the JavaMail SMTP
			// transport.
			SMTPTransport transport = (SMTPTransport) session
					.getTransport(protocol.getProtocol());
			long time = System.currentTimeMillis();
			transport.connect();
			// Headers such as the message id are filled in before the send.
			message.saveChanges();
			transport.sendMessage(message, message.getAllRecipients());
			logger.info("waiting for server response");
			logger.info(transport.getLastServerResponse());
			transport.close();
			long seconds = (System.currentTimeMillis() - time) / 1000;
			logger.info("sendding time = " + seconds);
		} catch (MessagingException e) {
			logger.error(e.getMessage(), e);
		}
		// Runs after the catch, so the time and the counter move on even when sending failed.
		lastReport = format.format(new Date());
		reportCount = VaspUtils.increase(reportCount, 1L);
	}

	/**
	 * Copies the parent's operations into a longer array and appends "reload" as its last slot.
	 */
	protected MBeanOperationInfo[] buildOperations() {
		MBeanOperationInfo[] mbOperations = super.buildOperations();
		MBeanOperationInfo[] mbNewOperations = new MBeanOperationInfo[mbOperations.length + 1];
		System.arraycopy(mbOperations, 0, mbNewOperations, 0,
				mbOperations.length);
		mbNewOperations[mbOperations.length] = new MBeanOperationInfo("reload",
				"reload module", null, "java.lang.String",
				MBeanOperationInfo.ACTION);
		return mbNewOperations;
	}

	public Object invoke(String operationName, Object[] params,
			String[] signature) throws MBeanException, ReflectionException {
		// Handles the added operation here and returns null; every other name goes to the parent.
		if ("reload".equals(operationName)) {
			reload();
			return null;
		}
		return super.invoke(operationName, params, signature);
	}

	/**
	 * Per-service counters for one report period, printed as one table row.
	 */
	static class Report {
		int index;
		String service;
		int mo;
		int mt;

		public Report(int index, String service) {
			this.index = index;
			this.service = service;
		}

		public String debugString() {
			return CommandUtils.format("" + index, 2, 5)
					+ CommandUtils.format(service, 0, 30)
					+ CommandUtils
							.format("" + mo, 0, 7)
					+ CommandUtils.format("" + mt, 0, 7);
		}

		/**
		 * On reaching Integer.MAX_VALUE the count starts again at 0 instead of overflowing to a
		 * negative value.
		 */
		void addMo() {
			mo++;
			if (mo == Integer.MAX_VALUE) {
				mo = 0;
			}
		}

		void addMt() {
			mt++;
			if (mt == Integer.MAX_VALUE) {
				mt = 0;
			}
		}
	}

	/**
	 * Adds the mail settings, time window, last report time and tick and report counters to the
	 * parent's information.
	 */
	public String getInfor() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		StringBuffer buff = new StringBuffer(super.getInfor());
		buff.append("\r\nMail Url = " + protocol.getUrl());
		buff.append("\r\nMail User = " + user);
		buff.append("\r\nMail Pass = " + pass);
		buff.append("\r\nMail Subject = " + subject);
		buff.append("\r\nFrequency = " + frequency);
		buff.append("\r\nSender = " + sender);
		buff.append("\r\nReceiver = " + VaspUtils.add(receiver));
		buff.append("\r\nMin_Hour = " + startTime);
		buff.append("\r\nMax_Hour = " + endTime);
		buff.append("\r\nLastReport = " + lastReport);
		buff.append("\r\nCurrentHour = " + hour);
		buff.append("\r\nMinutes = " + minuteCount);
		buff.append("\r\nReports = " + reportCount);
		return buff.toString();
	}

	public String getName() {
		return SMTP_REPORT;
	}

	class ReportConfigParser extends ConfigParser {

		public ReportConfigParser(String name) {
			super(name);
		}

		@Override
		protected void onValue(String name, String value) {
			super.onValue(name, value);
			if ("mailurl".equals(name)) {
				// Parsed into a protocol object whose protocol, ip and port feed the mail session
				// properties.
				protocol = new Protocol(value);
			} else if ("mailuser".equals(name)) {
				user = value;
			} else if ("mailpass".equals(name)) {
				pass = value;
			} else if ("sender".equals(name)) {
				sender = value;
			} else if ("subject".equals(name)) {
				subject = value;
			} else if ("min_hour".equals(name)) {
				startTime = VaspUtils.getInt(value, 8);
			} else if ("max_hour".equals(name)) {
				endTime = VaspUtils.getInt(value, 8);
			} else if ("frequency".equals(name)) {
				frequency = VaspUtils.getInt(value, 8);
			}
		}

		@Override
		protected void onValue(String name, String[] value) {
			super.onValue(name, value);
			if ("receiver".equals(name)) {
				receiver = value;
			}
		}
	}
}
