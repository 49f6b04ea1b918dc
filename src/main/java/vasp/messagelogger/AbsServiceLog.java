/*
 * Abstract base for database message logs that layers retry settings and two extra JMX attributes
 * on DatabaseLog. The constructor records the config file name and calls reload, which reads a
 * properties file from the configuration directory and sets insert limits, retry limits, the
 * separator and the log time format, each with a fallback default. MaxRetryRecord and
 * RetryDuration are appended to the parent's attribute list in buildAttributes and served by
 * getAttribute and setAttribute; any other attribute falls through to the parent. Subclasses get
 * retry callbacks through setRetryHandle and setRetryFailHandle and can read the highest numeric
 * session id of a table with getMaxSessionId.
 */
package vasp.messagelogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import utils.Config;
import utils.ConnectionException;
import utils.DataStores;

import vasp.utils.VaspUtils;

public abstract class AbsServiceLog extends DatabaseLog implements ServiceLog {

    public static final String DEFAULT_SERVICE = "SMSWS";
    public static final String DEFAULT_COMMAND = "ERR";
    public static final String DEFAULT_DESCRIPTION = "DEFAULT";
    protected FileServiceLog fileLog;
    protected RetryHandle retryHandle;
    protected RetryFailHandle retryFailHandle;
    /**
     * Loaded from "maxretry_time" (default 5) and exposed over JMX as MaxRetryRecord.
     */
    protected int maxRetryPerTime;
    /**
     * Loaded from "retry_duration" in milliseconds (default 120000) and exposed over JMX as
     * RetryDuration.
     */
    protected int retryDuration;
    protected String configFile;
    protected long lastRetry;
    /**
     * Loaded from "max_retry_element" (default 100) and returned by getMaxRetryElement.
     */
    protected int maxRetryElement;
    /**
     * Field initializers run after super(name) returns but before the constructor calls reload(),
     * so the values reload reads overwrite these defaults; they remain only when the config file
     * cannot be read.
     */
    protected int retryTimeOut = 5;
    protected String separatorSym = "@@@";
    protected String strLogTimeFmt = "MM/dd/yy HH:mm:ss'.000'";

    public AbsServiceLog(String name, String configFile) throws Exception {
        super(name);
        this.configFile = configFile;
        // The config is read at once, so all settings are in place before the constructor returns.
        reload();
    }

    //return số phần tử retry tối đa (max_retry_element)
    public int getMaxRetryElement() {
        return maxRetryElement;
    }

    @Override
    public void instance() {
        // When the inherited instance flag is already set, only a warning is logged and start() is
        // not called again.
        if (instance) {
            // khong lam gi
            logger.warn(threadName + " is instanced");
            return;
        }
        start();
    }

    @Override
    public void setRetryHandle(RetryHandle retryHandle) {
        this.retryHandle = retryHandle;
    }

    @Override
    public void reload() {
        FileReader reader = null;
        try {
            // The path is Config.getConfigDir() joined with the configFile name given to the
            // constructor.
            String configPath = Config.getConfigDir() + File.separator + configFile;
            logger.info("load config file from : " + configPath);
            reader = new FileReader(configPath);
            Properties props = new Properties();
            props.load(reader);
            // Each key falls back to the literal default passed to VaspUtils.getInt;
            // max_insert_time and insert_timeout set the parent's maxInsertPerTime and
            // maxInsertTimeout.
            maxInsertPerTime = VaspUtils.getInt(props.getProperty("max_insert_time", "20"), 20);
            maxInsertTimeout = VaspUtils.getInt(props.getProperty("insert_timeout", "20000"), 20000);
            maxRetryPerTime = VaspUtils.getInt(props.getProperty("maxretry_time", "5"), 5);
            retryDuration = VaspUtils.getInt(props.getProperty("retry_duration", "120000"), 120000);
            maxRetryElement = VaspUtils.getInt(props.getProperty("max_retry_element", "100"), 100);
            retryTimeOut = VaspUtils.getInt(props.getProperty("retry_timeout", "5"), 5);
            separatorSym = props.getProperty("separator_symbol", "@@@");
            strLogTimeFmt = props.getProperty("log_time_format", "MM/dd/yy HH:mm:ss'.000'");
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
            return;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        } finally {
            // try to close the stream
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }
    }

    @Override
    public String getInfor() {
        StringBuffer buff = new StringBuffer(super.getInfor());
        // The retry settings are shown only when a datastore is attached; the parent's text always
        // comes first.
        if (datastore != null) {
            buff.append("\r\nmax_retry_time:" + maxRetryPerTime);
            buff.append("\r\nretry_duration:" + retryDuration);
        }
        return buff.toString();
    }

    /**
     * lay sesssion id lon nhat tu table
     *
     * @return
     */
    protected int getMaxSessionId(
            String table) {
        logger.info("get max sessionid from " + table);
        int max_sessionid = 0;
        ResultSet rs = null;
        try {
            // to_number makes the maximum numeric rather than textual, so "10" ranks above "9"; an
            // empty table yields SQL NULL, which getInt reads as 0.
            rs = DataStores.doQuery("select max(to_number(sessionid)) from "
                    + table);
            if (rs.next()) {
                max_sessionid = rs.getInt(1);
            }
            rs.close();
        } catch (ConnectionException e) {
            logger.error("get max sessionid error");
            logger.error(e.getMessage(), e);
        } catch (SQLException e) {
            logger.error("get max sessionid error");
            logger.error(e.getMessage(), e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }

        return max_sessionid;
    }

    public int getMaxRetryPerTime() {
        return maxRetryPerTime;
    }

    public void setMaxRetryPerTime(int maxRetryTime) {
        this.maxRetryPerTime = maxRetryTime;
    }

    public int getRetryDuration() {
        return retryDuration;
    }

    public void setRetryFailHandle(RetryFailHandle handle) {
        this.retryFailHandle = handle;
    }

    public void setRetryDuration(int retryDuration) {
        this.retryDuration = retryDuration;
    }

    /**
     * Copies the parent's attributes and appends two readable and writable Integer attributes,
     * e.g. a parent array of 4 entries becomes 6 with the new ones at indices 4 and 5.
     */
    @Override
    protected MBeanAttributeInfo[] buildAttributes() {
        MBeanAttributeInfo[] mInfors = super.buildAttributes();
        MBeanAttributeInfo[] mNewInfors = new MBeanAttributeInfo[mInfors.length + 2];
        System.arraycopy(mInfors, 0, mNewInfors, 0, mInfors.length);
        mNewInfors[mInfors.length] = new MBeanAttributeInfo(
                "MaxRetryRecord", "java.lang.Integer",
                "max record from database for one retry", true, true, false);

        mNewInfors[mInfors.length + 1] = new MBeanAttributeInfo(
                "RetryDuration", "java.lang.Integer",
                "Interval time betwen two retry(mili second)", true, true,
                false);
        return mNewInfors;
    }

    @Override
    public Object getAttribute(String attribute_name)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        // Check attribute_name is not null to avoid NullPointerException
        // later on
        if (attribute_name == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute name cannot be null"),
                    "Cannot invoke a getter of " + dClassName
                    + " with null attribute name");
        }

        // MaxRetryRecord reads maxRetryPerTime and RetryDuration reads retryDuration, both boxed
        // to Integer; unknown names go to the parent, which decides what to throw.
        if (attribute_name.equals("MaxRetryRecord")) {
            return getMaxRetryPerTime();
        } else if (attribute_name.equals("RetryDuration")) {
            return getRetryDuration();
        } else {
            return super.getAttribute(attribute_name);
        }
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        // Check attribute is not null to avoid NullPointerException later
        // on
        if (attribute == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute cannot be null"),
                    "Cannot invoke a setter of " + dClassName
                    + " with null attribute");
        }
        String name = attribute.getName();
        Object value = attribute.getValue();

        if (name == null) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException("Attribute name cannot be null"),
                    "Cannot invoke the setter of " + dClassName
                    + " with null attribute name");
        }
        // Only Integer values are accepted for either attribute; any other type raises
        // InvalidAttributeValueException. Class.forName on java.lang.Integer always resolves, so
        // the ClassNotFoundException branch is not reached.
        if (name.equals("MaxRetryRecord")) {
            try {
                if (Class.forName("java.lang.Integer").isAssignableFrom(
                        value.getClass())) {
                    this.setMaxRetryPerTime(((Integer) value).intValue());
                } else {
                    throw new InvalidAttributeValueException(
                            "Cannot set attribute " + name + " to a "
                            + value.getClass().getName()
                            + " object, String expected");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        } else if (name.equals("RetryDuration")) {
            try {
                if (Class.forName("java.lang.Integer").isAssignableFrom(
                        value.getClass())) {
                    this.setRetryDuration(((Integer) value).intValue());
                } else {
                    throw new InvalidAttributeValueException(
                            "Cannot set attribute " + name + " to a "
                            + value.getClass().getName()
                            + " object, String expected");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        } else {

            // Names other than the two retry attributes are handled by DatabaseLog.
            super.setAttribute(attribute);
        }
    }
}
