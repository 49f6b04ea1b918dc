package filter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import transport.message.Request;
import transport.message.ServiceMessage;

import utils.Config;
import utils.ConnectionException;
import utils.DataStores;

import vasp.utils.VaspUtils;

/**
 * This module checks if the request can be regarded as spam. The current stored
 * data of the sending message is kept inside the memory. A spam message rule
 * will be specified in database with some general parameters such as max
 * request, max money ... The rules are checked in the order read from the
 * database. Once the first rule is fulfilled, the process will be stopped.
 */
public class SpamModule extends SpamModuleMX implements ServiceFilter {

    /**
     * CLEAR_TIME is one minute (60000 ms) between sweeps of old requests. TIMEOUT is 24 hours
     * (86400000 ms): a stored request older than that is dropped at the next sweep.
     */
    private static final int CLEAR_TIME = 60000;
    private static final int TIMEOUT = 86400000;
    /**
     * Guards the stored request list. filter also reads spamRules under this lock, and reload
     * changes them and the prices under it.
     */
    protected final Object lock = new Object();
    private Vector<RequestStore> requests = new Vector<RequestStore>();
    private Vector<SpamRule> spamRules = new Vector<SpamRule>();
    private HashMap<String, Integer> prices = new HashMap<String, Integer>();
    private long lastClearTime;

    /**
     * Initialize data
     *
     * @param name the name of the module (filter-rule ID)
     */
    public SpamModule(String name) {

        super(name);

        reload();

        loadOldRequest();

        lastClearTime = System.currentTimeMillis();

        registerAgent();

    }

    /**
     * Load stored requests from file on disk
     */
    private void loadOldRequest() {
        FileReader in = null;
        BufferedReader buf = null;
        synchronized (lock) {

            try {
                String spamlog = Config.getLogDir() + File.separator + "spam" + File.separator + "spamlog.txt";
                File file = new File(spamlog);
                if (!file.exists()) {
                    return;
                }
                in = new FileReader(file);
                buf = new BufferedReader(in);
                while (true) {
                    String s = buf.readLine();
                    if (s == null) {
                        in.close();
                        break;
                    }
                    StringTokenizer token = new StringTokenizer(s, "|");
                    // Lines without exactly five '|'-separated fields are skipped. StringTokenizer
                    // merges adjacent delimiters, so empty fields are not counted.
                    if (token.countTokens() != 5) {
                        continue;
                    }
                    try {
                        String spamName = token.nextToken();
                        String spamMobile = token.nextToken();
                        String vaspid = token.nextToken();
                        String content = token.nextToken();
                        long time = Long.parseLong(token.nextToken());
                        // The file can hold lines for several modules. Only lines tagged with this
                        // module's name are restored.
                        if (name.equals(spamName)) {
                            addRequest(spamMobile, vaspid, content, time);
                        }
                    } catch (NumberFormatException e) {
                        // A bad time field drops only that line. Reading continues.
                        logger.error(e.getMessage(), e);
                    }
                }

            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        logger.error("fail to close stream:" + ex);
                    }
                }
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException ex) {
                        logger.error("fail to close stream:" + ex);
                    }
                }
            }

        }
    }

    /**
     * Add a new request
     *
     * @param mobile mobile number
     * @param vaspid short code
     * @param content content
     */
    private void addRequest(String mobile, String vaspid, String content) {
        long time = System.currentTimeMillis();
        addRequest(mobile, vaspid, content, time);
    }

    /**
     * Add a new request
     *
     * @param mobile mobile number
     * @param vaspid short code
     * @param content content
     * @param time time to store the request
     */
    private void addRequest(String mobile, String vaspid, String content, long time) {
        // The mobile is normalised here, as clearRequests and showRequests do with their argument,
        // so stored numbers compare in one format.
        mobile = VaspUtils.formatMobile(mobile);
        RequestStore request = new RequestStore(mobile, vaspid, content, time);
        synchronized (lock) {
            requests.addElement(request);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String filter(ServiceMessage message) {
        // only requests are filtered
        if (!(message instanceof Request)) {
            return OK;
        }
        Request request = (Request) message;
        // normalised as the stored numbers are
        String msisdn = VaspUtils.formatMobile(request.getSender());
        String shortCode = request.getReceiver();
        String content = request.getContent();
        synchronized (lock) {
            // check all filter rules in the order given by database. The first
            // matching rule decides the result
            for (SpamRule spamRule : spamRules) {
                // -1 means the rule did not trip. 0 means the limit was reached exactly. A
                // positive value means it was passed. With maxRequest 3: three stored matches give
                // 0, and four give 1.
                int result = checkRule(msisdn, shortCode, content, spamRule);
                if (result != -1) {
                    // The request that reaches the limit gets the rule's response key and is
                    // stored, so any later request is over the limit and answered IGNORE.
                    if (result == 0) {
                        addRequest(msisdn, shortCode, content);
                        return spamRule.spamResponseKey;
                    }
                    return IGNORE;
                }
            }
        }
        // no filter rule matched => store information for checking later on
        addRequest(msisdn, shortCode, content);
        // clear timeout requests
        long currentTime = System.currentTimeMillis();
        // A sweep runs at most once per CLEAR_TIME and only when a request arrives. With no
        // traffic, nothing is swept.
        if ((currentTime - lastClearTime) > CLEAR_TIME) {
            clearTimeout();
            lastClearTime = currentTime;
        }
        return OK;
    }

    private void clearTimeout() {
        synchronized (lock) {
            long time = System.currentTimeMillis();
            // The loop works on a copy so removing from the Vector does not disturb the iteration.
            // RequestStore.equals(String) is an overload, not an override, so remove matches by
            // identity.
            RequestStore[] requestArray = new RequestStore[requests.size()];
            requests.toArray(requestArray);
            for (RequestStore req : requestArray) {
                if ((time - req.time) > TIMEOUT) {
                    requests.remove(req);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRequests() {
        logger.info("clear all request store  in gateway");
        synchronized (lock) {
            // clear all requested stored
            requests.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearRequests(String mobile) {
        synchronized (lock) {
            mobile = VaspUtils.formatMobile(mobile);
            logger.info("clear all request store  in gateway with mobile is " + mobile);
            RequestStore[] requestArray = new RequestStore[requests.size()];
            requests.toArray(requestArray);
            // clear requested stored with mobile number
            for (RequestStore request : requestArray) {
                // This is an exact, case-sensitive match against the normalised stored number.
                if (request.mobile.equals(mobile)) {
                    requests.remove(request);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfor() {
        StringBuffer buff = new StringBuffer();
        buff.append(name + "\r\n");
        buff.append("Rule:\r\n");
        for (SpamRule spamRule : spamRules) {
            buff.append("\r\n[" + spamRule + "]");
        }
        return buff.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showRequests(String mobile) {
        synchronized (lock) {
            mobile = VaspUtils.formatMobile(mobile);
            logger.info("detail request of " + mobile + " in spamlist ");
            RequestStore[] requestArray = new RequestStore[requests.size()];
            requests.toArray(requestArray);
            int count = 0;
            for (RequestStore request : requestArray) {
                if (request.mobile.equals(mobile)) {
                    logger.info("    " + request.toString());
                    count++;
                }
            }
            logger.info("Total request :" + count);
        }
    }

    /**
     * Escape single quotes for use inside a quoted SQL literal
     */
    private static String escapeSql(String value) {
        // A null argument stays null. When concatenated into the query it becomes the text null
        // inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reload the values from database
     */
    @Override
    public void reload() {
        // Rules and prices change under the lock that filter reads them with.
        synchronized (lock) {
            ResultSet rs = null;
            try {
                // load prices of short codes
                prices.clear();
                String sql = "select * from prices";
                logger.info(sql);
                rs = DataStores.doQuery(sql);
                while (rs.next()) {
                    String shortCode = rs.getString("SHORTCODE");
                    int price = rs.getInt("PRICE");
                    // With duplicate SHORTCODE rows, the last one wins. A SQL NULL price is read as 0.
                    prices.put(shortCode, price);
                }
                rs.close();
                // load spamrule
                spamRules.clear();
                sql = "select s.rulename, s.max_request, s.max_money, s.response_sms "
                        + "from spamrule s, antispam a where s.rulename=a.rulename and a.spam_module ='" + escapeSql(name) + "'";
                logger.info(sql);
                rs = DataStores.doQuery(sql);
                while (rs.next()) {
                    String ruleId = rs.getString("RULENAME");
                    // A value of 0, or SQL NULL read as 0, disables that limit in checkRule.
                    int maxRequest = rs.getInt("MAX_REQUEST");
                    int maxMoney = rs.getInt("MAX_MONEY");
                    String spamResponseKey = rs.getString("RESPONSE_SMS");
                    spamRules.add(new SpamRule(ruleId, maxRequest, maxMoney, spamResponseKey));
                }
                rs.close();
                // load spamparam
                for (SpamRule spamRule : spamRules) {
                    sql = "select * from spamparam where rulename='" + escapeSql(spamRule.id) + "'";
                    logger.info(sql);
                    rs = DataStores.doQuery(sql);
                    while (rs.next()) {
                        String rname = rs.getString("NAME");
                        String rvalue = rs.getString("VALUE");
                        // addParam drops unknown names and keeps only the first value for each name.
                        spamRule.addParam(rname, rvalue);
                    }
                    rs.close();
                }
            } catch (ConnectionException ex) {
                logger.error(ex.getMessage(), ex);
            } catch (SQLException ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (SQLException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }
    }

    /**
     * Destroy data. This will be used to destroy allocated resources before
     * closing filter object (save all requests to file and unregister the
     * agent).
     */
    @Override
    public void destroy() {
        synchronized (lock) {
            FileWriter out = null;
            try {
                // The file is rewritten on each call: the other modules' lines are kept and this
                // module's are replaced. Every line is prefixed with the module name, as
                // loadOldRequest filters by it, and holds the fields loadOldRequest reads.
                String spamDir = Config.getLogDir() + File.separator + "spam";
                File file = new File(spamDir);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        logger.error("make directory:" + file.getAbsolutePath() + " failure");
                        // Returning here also skips unregisterAgent below.
                        return;
                    }
                }
                String spamlog = spamDir + File.separator + "spamlog.txt";
                StringBuffer others = new StringBuffer();
                if (new File(spamlog).exists()) {
                    BufferedReader in = new BufferedReader(new FileReader(spamlog));
                    for (String s = in.readLine(); s != null; s = in.readLine()) {
                        if (!s.startsWith(name + "|")) {
                            others.append(s + "\r\n");
                        }
                    }
                    in.close();
                }
                out = new FileWriter(spamlog);
                out.write(others.toString());
                for (RequestStore request : requests) {
                    out.write(name + "|" + request.mobile + "|" + request.vaspid + "|"
                            + request.content + "|" + request.time + "\r\n");
                }
                out.flush();
                out.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    logger.error("fail to close stream:" + e);
                }
            }
        }
        // This is called outside the lock, after the requests are written.
        unregisterAgent();
    }

// checking sms relative to a rule

    /**
     * Get current information in stored requests regarding a given rule. This
     * value combined with current request,all values will be compared with
     * constants specified in database. Return 0 if spam, -1 if Ok, other
     * numbers if wait
     *
     * @param mobile mobile number
     * @param shortCode short code of service
     * @param content content of the current request
     * @param spamRule spam rule
     * @return 0 if spam, -1 if Ok, other numbers if wait
     */
    private int checkRule(String mobile, String shortCode, String content, SpamRule spamRule) {
        int requestInInterval = 0;
        int moneyInInterval = 0;
        synchronized (lock) {
            // Counts the stored requests this rule treats as the same as the current one, adding
            // their short-code prices. Short codes without a price add nothing.
            for (RequestStore request : requests) {
                if (spamRule.checked(mobile, shortCode, content, request)) {
                    requestInInterval++;
                    if (prices.containsKey(request.vaspid)) {
                        moneyInInterval += prices.get(request.vaspid);
                    }
                }
            }
            // The request limit is checked first, and the current request is not counted. With
            // maxRequest 3, the rule trips once three matches are already stored.
            if (spamRule.maxRequest > 0 && requestInInterval >= spamRule.maxRequest) {
                return requestInInterval - spamRule.maxRequest;
            }
            // The money total includes the current request. Example: maxMoney 1000, price 500, two
            // stored matches: 1000+500=1500, and (1500-1000)/500 = 1. With one stored match, 1000
            // gives 0, which is spam.
            int money = prices.containsKey(shortCode) ? prices.get(shortCode) : 0;
            moneyInInterval += money;
            // A short code without a price skips the money check, which also keeps the division
            // below from dividing by zero.
            if (spamRule.maxMoney > 0 && money > 0 && moneyInInterval >= spamRule.maxMoney) {
                return (moneyInInterval - spamRule.maxMoney) / money;
            }
            return -1;
        }
    }

    /**
     * Save relative information about a request. This information will be used
     * for checking whether or not the current request is spam
     *
     */
    static class RequestStore {

        String mobile;
        String vaspid;
        String content;
        long time;

        /**
         * Initialize data
         *
         * @param mobile mobile number
         * @param vaspid short code
         * @param content content
         * @param time time to store the request
         */
        public RequestStore(String mobile, String vaspid, String content, long time) {
            this.mobile = mobile;
            this.vaspid = vaspid;
            this.content = content;
            this.time = time;
        }

        /**
         * This overloads equals with a String argument and compares case-insensitively. It is not
         * used by Vector lookups.
         */
        public boolean equals(String mobile) {
            return this.mobile != null && this.mobile.equalsIgnoreCase(mobile);
        }

        /**
         * The format "mobile | time" is what showRequests logs.
         */
        @Override
        public String toString() {
            String timeDesp = VaspUtils.getFullTimeDesp(new Date(time));
            return mobile + " | " + timeDesp;
        }
    }

    /**
     * Class to save data of a rule
     *
     */
    class SpamRule {

        static final String CONTENT = "Content";
        static final String SHORT_CODE = "Shortcode";
        static final String TIME = "Time";
        static final String DATE = "Date";
        /**
         * Constants for parameters
         */
        String[] PARAMS = {CONTENT, SHORT_CODE, TIME, DATE};
        String id;
        int maxRequest;
        int maxMoney;
        Vector<SpamParam> params;
        String spamResponseKey;

        public SpamRule(String id, int maxRequest, int maxMoney, String spamResponseKey) {
            this.id = id;
            this.maxRequest = maxRequest;
            this.maxMoney = maxMoney;
            this.spamResponseKey = spamResponseKey;
            params = new Vector<SpamParam>();
        }

        public void addParam(String name, String value) {
            if (wrongParam(name)) {
                return;
            }
            for (SpamParam param : params) {
                if (param.name.equals(name)) {
                    // this name is already stored
                    return;
                }
            }
            // this name can be added as a parameter
            params.add(new SpamParam(name, value));
        }

        public boolean wrongParam(String name) {
            for (String param : PARAMS) {
                if (param.equals(name)) {
                    // the parameter is support => ok
                    return false;
                }
            }
            // the parameter never be used
            return true;
        }

        @Override
        public String toString() {
            String str = "rule(" + id + ")-> max_request=" + maxRequest + ",max_money=" + maxMoney + ",response="
                    + spamResponseKey;
            if (params.size() > 0) {
                str += "\r\n\t(";
                for (int i = 0; i < params.size(); i++) {
                    if (i > 0) {
                        str += ",";
                    }
                    str += params.elementAt(i);
                }
                str += ")";
            }
            return str;
        }

        /**
         * Check if current request is the same with request stored if it is the
         * same, compared with these values specified in database
         *
         * @param msisdn destination mobile number of sending message
         * @param vaspid shortcode of sending message
         * @param content content of sending message
         * @param request request stored
         * @return true if it is the same request in spamrule scope
         */
        public boolean checked(String msisdn, String vaspid, String content, RequestStore request) {
            // must be the same msisdn, othere is always difference
            if (!request.mobile.equals(msisdn)) {
                // This is an exact string comparison between the stored and the sender's number,
                // both normalised.
                return false;
            }
            // no parameter to be checked => must be different
            if (params.size() == 0) {
                // A rule without parameters counts no stored requests. Only its money limit can
                // trip, and it is checked against the current request's price alone.
                return false;
            }
            // still right, checking with all parameters
            for (SpamParam param : params) {
                if (CONTENT.equals(param.getName())) {
                    // A null current content never matches.
                    if (content == null || !content.equals(request.content)) {
                        return false;
                    }
                }
                if (SHORT_CODE.equals(param.getName())) {
                    // Both the current and the stored short code must match the parameter. Both
                    // sides are always evaluated.
                    if (!(param.equals(vaspid) & param.equals(request.vaspid))) {
                        return false;
                    }
                }
                if (DATE.equals(param.getName())) {
                    if (!checkCurrentDate(request.time)) {
                        return false;
                    }
                }
                if (TIME.equals(param.getName())) {
                    // The stored request must be strictly younger than the window. A value of 30
                    // minutes gives 1800000 ms.
                    if (!((System.currentTimeMillis() - request.time) < param.getTime())) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean checkCurrentDate(long time) {
            Date d1 = new Date(time);
            Date d2 = new Date();
            return d1.getDate() == d2.getDate();
        }

        /**
         * Parameter-detailed
         */
        class SpamParam {

            String name;
            String value;
            int time;
            Pattern p;

            public SpamParam(String name) {
                this.name = name;
            }

            public SpamParam(String name, String value) {
                this.name = name;
                this.value = value;
                if (SHORT_CODE.equals(name)) {
                    // The whole short code must match the pattern, ignoring case. An invalid
                    // pattern throws PatternSyntaxException, which reload does not catch.
                    p = Pattern.compile(value, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                } else if (TIME.equals(name)) {
                    // time value stored in minute, to compare with current
                    // time in long
                    time = Integer.parseInt(value) * 60 * 1000;
                }
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public int getTime() {
                return time;
            }

            /**
             * Check if same shortcode format (regular expression pattern)
             *
             * @param value the shortcode
             * @return true if it is same
             */
            public boolean equals(String value) {
                if (p != null) {
                    Matcher m = p.matcher(value);
                    return m.matches();
                } else {
                    return this.value.equals(value);
                }
            }

            public int compareTo(String value) {
                return this.value.compareTo(value);
            }

            @Override
            public String toString() {
                return name + "=" + value;
            }
        }
    }
}
