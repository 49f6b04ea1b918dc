package filter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import transport.message.ServiceMessage;

import utils.ConnectionException;
import utils.DataStores;

/**
 * The antispam filter whose spam modules are named in the antispam table. It has no fields of its
 * own, as AntiSpam's constructor calls loadSpamModule() before they would be set.
 */
public class DatabaseAntiSpam extends AntiSpam {

	protected String[] loadSpamModule() {
		Vector<String> names = new Vector<String>();
		ResultSet rs = null;
		try {
			String sql = "select distinct spam_module from antispam";
			this.logger.info(sql);
			rs = DataStores.doQuery(sql);
			while (rs.next()) {
				names.add(rs.getString("spam_module"));
			}
		}catch (ConnectionException e) {
			this.logger.error(e.getMessage(), e);
		}catch (SQLException e) {
			this.logger.error(e.getMessage(), e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					this.logger.error(e.getMessage(), e);
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Each spam module is asked in turn; the first answer other than OK is returned.
	 */
	public String filter(ServiceMessage message) {
		for (SpamModule spamModule:this.spamModules) {
			String s = spamModule.filter(message);
			if (s == null || !s.equals(OK)) {
				return s;
			}
		}
		return OK;
	}
}
