/*
 * Builds the filters the way the gateway does, on a fresh in-memory HSQLDB per test created from
 * /schema.sql plus blacklist and antispam rows. connect writes an AES-encrypted connection.dat and
 * runs DatabaseLoader; DataStores.isInstanced then tells whether that connection worked.
 * ServiceFilterImpl reads its rules from that store, and its filter results ("Ok", "Ignore" or a
 * rule's key) and console replies are what the tests assert. tearDown destroys the filters a test
 * built.
 */
package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import transport.tcp.TcpMessageFactory;
import transport.tcp.message.ServiceRequest;
import utils.DataStores;
import utils.Hex;
import vasp.CommandRequest;
import vasp.TestHome;
import vasp.utils.DatabaseLoader;

/**
 * The filters as the gateway builds them (config/module.conf, DatabaseLoader) on an in-memory
 * HSQLDB made from the shipped schema.sql.
 */
public class FilterChainTest {

    File home;
    String url;
    ServiceFilterImpl filters;

    @Before
    public void setUp() throws Exception {
        home = TestHome.create();
        // nanoTime gives each test its own database name; sql.syntax_ora lets the schema's
        // Oracle-style SQL run.
        url = "jdbc:hsqldb:mem:f" + System.nanoTime() + ";sql.syntax_ora=true";
        String schema = new Scanner(getClass().getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter("\\A").next();
        // Comment lines are removed before the script is split at ';'. The rows blacklist
        // 84900000001 for SVC only and 84900000002 for ALL. Rule r1 allows 2 requests to short
        // codes matching 80.* (module mod1, key SPAM_KEY); rule r2 allows 1 to 7.* (module mod2).
        sql(schema.replaceAll("(?m)^--.*$", "")
            + ";insert into blacklist values ('84900000001','SVC',1)"
            + ";insert into blacklist values ('84900000002','ALL',1)"
            + ";insert into spamrule values ('r1',2,0,'SPAM_KEY')"
            + ";insert into antispam values ('r1','mod1')"
            + ";insert into spamparam values ('r1','Shortcode','80.*')"
            + ";insert into spamrule values ('r2',1,0,'K2')"
            + ";insert into antispam values ('r2','mod2')"
            + ";insert into spamparam values ('r2','Shortcode','7.*')");
        File conf = new File(home, "config/database.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
        // database.conf names connection.dat by a relative path; it is replaced by the absolute
        // path inside this home.
        TestHome.write(home, "config/database.conf", text.replace("config/connection.dat",
            new File(home, "config/connection.dat").getAbsolutePath()));
    }

    @After
    public void tearDown() {
        if (filters != null) {
            filters.destroy();
        }
    }

    void sql(String script) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement st = c.createStatement()) {
            // The script is cut at every ';', so no statement may hold a ';' inside a literal.
            for (String s : script.split(";")) {
                if (s.trim().length() > 0) {
                    st.execute(s);
                }
            }
        }
    }

    void connect(String password, String key) throws Exception {
        // The file is the AES/ECB/PKCS5 ciphertext of three key=value lines; DatabaseLoader can
        // read it only if it decrypts with the same key.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(key), "AES"));
        String plain = "connection=" + url + "\nusername=SA\npassword=" + password + "\n";
        Files.write(new File(home, "config/connection.dat").toPath(), cipher.doFinal(plain.getBytes("UTF-8")));
        new DatabaseLoader().loadConfig();
    }

    void start() throws Exception {
        // The empty password matches the SA user the database was opened with.
        connect("", "736d7377732d67617465776179303031");
        assertTrue(DataStores.isInstanced());
        filters = new ServiceFilterImpl();
    }

    String request(String sender, String service, String shortCode) {
        return filters.filter(TcpMessageFactory.createRequest("gw", service, sender, shortCode, "hi"));
    }

    String response(String receiver, String service) {
        ServiceRequest r = TcpMessageFactory.createRequest("gw", service, receiver, "9000", "hi");
        return filters.filter(r.createResponse("answer"));
    }

    String console(String line) {
        return filters.exec(new CommandRequest("console", line)).getDescription();
    }

    @Test
    public void blacklistIgnoresBothWays() throws Exception {
        start();
        assertEquals("Ignore", request("84900000001", "SVC", "9000"));
        assertEquals("Ok", request("84900000001", "OTHER", "9000"));
        assertEquals("Ignore", request("84900000002", "OTHER", "9000"));
        // 0900000002 is treated as 84900000002, which is blacklisted for ALL.
        assertEquals("Ignore", request("0900000002", "OTHER", "9000"));
        assertEquals("Ok", request("84900000003", "SVC", "9000"));
        // Responses are checked by their receiver against the same blacklist.
        assertEquals("Ignore", response("84900000001", "SVC"));
        assertEquals("Ignore", response("84900000002", "ANY"));
        assertEquals("Ok", response("84900000003", "SVC"));
        assertTrue(console("show filter blacklist").contains("84900000002"));
        // The new row has no effect until "reload filter blacklist" rereads the table.
        sql("insert into blacklist values ('84900000003','ALL',1)");
        assertEquals("the filter module blacklist has been reloaded", console("reload filter blacklist"));
        assertEquals("Ignore", request("84900000003", "SVC", "9000"));
    }

    @Test
    public void antispamLimitRestartAndClear() throws Exception {
        start();
        assertTrue(console("show filter antispam mod1").contains("rule(r1)-> max_request=2"));
        // 8055 matches 80.*, so under r1 the first two requests pass, the third returns SPAM_KEY
        // and the fourth is ignored; 9000 matches no rule.
        assertEquals("Ok", request("84900000009", "SVC", "8055"));
        assertEquals("Ok", request("84900000009", "SVC", "8055"));
        assertEquals("SPAM_KEY", request("84900000009", "SVC", "8055"));
        assertEquals("Ignore", request("84900000009", "SVC", "8055"));
        assertEquals("Ok", request("84900000009", "SVC", "9000"));
        assertEquals("show request in log file", console("show filter antispam mod1 request 84900000009"));
        assertEquals("Ok", request("84900000010", "SVC", "8055"));
        // a number in another format counts with the stored ones
        assertEquals("Ok", request("0912345678", "SVC", "8055"));
        assertEquals("Ok", request("84912345678", "SVC", "8055"));
        assertEquals("SPAM_KEY", request("0912345678", "SVC", "8055"));

        // Destroying the filters writes log/spam/spamlog.txt. A new ServiceFilterImpl carries the
        // counts over: 84900000010 already had one request, so its second hits SPAM_KEY, and
        // 84900000009 stays ignored.
        filters.destroy();
        String log = new String(Files.readAllBytes(new File(home, "log/spam/spamlog.txt").toPath()), "UTF-8");
        assertTrue(log.contains("mod1|84900000010|8055|hi|") && log.contains("mod2|84900000010|8055|hi|"));
        filters = new ServiceFilterImpl();
        assertEquals("Ok", request("84900000010", "SVC", "8055"));
        assertEquals("SPAM_KEY", request("84900000010", "SVC", "8055"));
        assertEquals("Ignore", request("84900000009", "SVC", "8055"));
        assertEquals("all request of 84900000009 in spam module was cleared",
            console("clear filter antispam mod1 request 84900000009"));
        assertEquals("Ok", request("84900000009", "SVC", "8055"));

        // The JMX operation clearRequests on SpamModule-mod1 clears every number's count, not just
        // one number's.
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("smsws.gateway:type=Events,name=SpamModule-mod1"), "clearRequests", new Object[0], new String[0]);
        assertEquals("Ok", request("84900000010", "SVC", "8055"));
        assertEquals("Ok", request("84900000009", "SVC", "8055"));
    }

    @Test
    public void wrongConnectionFileKeepsWhatFiltersHad() throws Exception {
        // A wrong password leaves no data store. Filters built without one let everything pass,
        // even a blacklisted number.
        connect("wrong", "736d7377732d67617465776179303031");
        assertFalse(DataStores.isInstanced());
        connect("", "00000000000000000000000000000000");
        assertFalse(DataStores.isInstanced());
        filters = new ServiceFilterImpl();
        assertEquals("Ok", request("84900000001", "SVC", "9000"));

        connect("", "736d7377732d67617465776179303031");
        assertTrue(DataStores.isInstanced());
        // After a working connect, reload loads the blacklist. After a later failed connect, both
        // reloads keep the rules already loaded.
        filters.reload();
        assertEquals("Ignore", request("84900000001", "SVC", "9000"));
        connect("wrong", "736d7377732d67617465776179303031");
        assertFalse(DataStores.isInstanced());
        filters.reload();
        assertEquals("the filter module blacklist has been reloaded", console("reload filter blacklist"));
        assertEquals("Ignore", request("84900000001", "SVC", "9000"));
        assertTrue(console("show filter antispam mod1").contains("rule(r1)"));
    }
}
