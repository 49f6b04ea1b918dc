/*
 * Message filter that drops traffic to or from numbers listed in the blacklist table. reload fills
 * an in-memory list of number/service records from rows with subcriber_type 1. filter checks each
 * Request by its sender and each Response by its receiver against that list, returning IGNORE on a
 * match and OK otherwise. reload, getInfor and filter are synchronized on the instance, so a check
 * never sees a half-rebuilt list. The constructor loads the list and then registers the object as
 * a JMX agent, which destroy unregisters; registration errors are only logged.
 */
package filter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import transport.message.Request;
import transport.message.Response;
import transport.message.ServiceMessage;

import utils.ConnectionException;
import utils.DataStores;
import utils.LoadableAgentMX;

import vasp.utils.CommandUtils;
import vasp.utils.VaspUtils;

public class BlackList extends LoadableAgentMX implements ServiceFilter {
	/**
	 * One blacklist entry; a serviceId of "ALL" blocks the number for every service.
	 */
	static class Record {
		public String msisdn;
		public String serviceId;

		public Record(String msisdn, String serviceId) {
			this.msisdn = msisdn;
			this.serviceId = serviceId;
		}

		/**
		 * Case-insensitive match on both fields: a record ("123", "ALL") matches ("123", "SVC1"),
		 * while ("123", "SVC2") does not. A null mobile never matches. This is an overload, not
		 * Object.equals, so Vector lookups such as contains do not use it.
		 */
		public boolean equals(String mobile, String serviceId) {
			return this.msisdn != null&& this.msisdn.equalsIgnoreCase(mobile) && this.serviceId != null && (this.serviceId.equalsIgnoreCase(serviceId) || this.serviceId.equalsIgnoreCase("ALL"));
		}

		public String toString() {
			return CommandUtils.format(this.msisdn,1, 16)
					+ CommandUtils.format(this.serviceId, 1,16);
		}
	}

	private Vector<Record> list;

	private Logger logger;

	public BlackList() {
		this.list = new Vector<Record>();
		this.logger = Logger.getLogger("BlackList");
		this.reload();
		try {
			this.registerAgent("smsws.gateway:type=Events,name=BlackList");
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

	private void addRecord(String msisdn, String serviceId) {
		// Numbers are stored in VaspUtils.formatMobile form, as filter() compares message numbers.
		msisdn = VaspUtils.formatMobile(msisdn);
		// Duplicates are skipped using the same case-insensitive match, so a number that already
		// has an "ALL" record gains no further service-specific records.
		for (Record record : this.list) {
			if (record.equals(msisdn, serviceId)) {
				return;
			}
		}
		// Service ids are stored upper-cased in the default locale, and that is the form getInfor
		// shows.
		this.list.addElement(new Record(msisdn,
				serviceId.toUpperCase(Locale.getDefault())));
	}

	public String getName() {
		return "blacklist";
	}

	public synchronized String getInfor() {
		StringBuffer buff = new StringBuffer(CommandUtils.format("Msisdn",1,
				16)+CommandUtils.format("Service", 1, 16));
		for (Record r : this.list) {
			buff.append("\r\n(" + r.toString() + ")");
		}
		return buff.toString();
	}

	public synchronized void reload() {
		ResultSet rs = null;
		try {
			// The instance check comes before clear(), so an unavailable data store keeps the
			// previous list.
			if(!DataStores.isInstanced()){
				logger.warn("the DataStore hasn't instanced");
				return;
			}
			// After clear(), a ConnectionException or SQLException is logged, and the list keeps
			// only the rows read before the failure, possibly none.
			this.list.clear();
			String sql = "select msisdn,service from blacklist where subcriber_type=1"; //取出subcriber_type编码为1的
			rs = DataStores.doQuery(sql);
			this.logger.info(sql);
			while (rs.next()) {
				String msisdn = rs.getString("msisdn");
				String service = rs.getString("service");
				addRecord(msisdn, service);
			}
			rs.close();
		}catch (ConnectionException e) {
			this.logger.error(e.getMessage(), e);
		}catch (SQLException e) {
			this.logger.error(e.getMessage(), e);
		} finally {
			// rs is still null when the method returned early or doQuery threw.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					this.logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * The in-memory list is left as it is; only the JMX registration is removed.
	 */
	public void destroy() {
		try {
			this.unregisterAgent("smsws.gateway:type=Events,name=BlackList");
		}
		catch (MalformedObjectNameException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		}
		catch (InstanceNotFoundException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		}
		catch (MBeanRegistrationException ex) {
			this.logger.info("unregister agent error:" + ex.toString());
			this.logger.error("exception:" + ex.toString());
		}
	}

	/**
	 * Requests are checked by sender and responses by receiver. Any other message type passes.
	 */
	public synchronized String filter(ServiceMessage message) {
		if (message instanceof Request) {
			String msisdn = VaspUtils.formatMobile(message.getSender());
			String serviceId = ((Request) message).getServiceId();
			// The sender is normalized with formatMobile so it compares equal to the stored form;
			// the first matching record decides the result.
			for (Record record : this.list) {
				if (record.equals(msisdn, serviceId)) {
					return IGNORE;
				}
			}
			return OK;
		}
		else if (message instanceof Response) {
			String msisdn = VaspUtils.formatMobile(message.getReceiver());
			String serviceId = ((Response) message).getServiceId();
			for (Record record : this.list) {
				if (record.equals(msisdn, serviceId)) {
					return IGNORE;
				}
			}
			return OK;
		}
		return OK;
	}
}
