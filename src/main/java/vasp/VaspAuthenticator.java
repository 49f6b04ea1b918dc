/*
 * Loads user records from users.conf in the config directory and checks logins against them. The
 * constructor loads the file once, and reload clears and rebuilds the in-memory list. Both authen
 * overloads scan that list for an exact match of username, password and type. getServiceIds and
 * listUsers expose the registered data to callers.
 */
package vasp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

import utils.Config;

import vasp.utils.CommandUtils;

public class VaspAuthenticator implements GwAuthenticator {

    public static final String configFile = "users.conf";
    public static final int SUCCESS = 0;
    public static final int INVALID_USERPASS = 2;
    /**
     * Parsed users, replaced in full by each reload.
     */
    protected Vector<User> users = new Vector<User>();
    protected Logger logger = Logger.getLogger("Authen");

    public VaspAuthenticator() {
        reload();
    }

    /**
     * Linear scan that returns true on the first user whose three fields all equal the arguments,
     * case-sensitively. A null argument never matches, because each stored field is non-null and
     * String.equals(null) is false.
     */
    public boolean authen(String username, String password, String type) {
        for (User user : users) {
            if (user.equals(username, password, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SUCCESS when the username and password pass the users.conf check for the login type
     * loginName, INVALID_USERPASS otherwise.
     */
    public int authen(String username, String password, String loginName, String appId) {
        return authen(username, password, loginName) ? SUCCESS : INVALID_USERPASS;
    }

    /**
     * users.conf holds no service list, so an application is registered for its own id only.
     */
    public String[] getServiceIds(String appId) {
        return new String[]{appId};
    }

    /**
     * Parses blocks that begin with a line exactly equal to [user], followed by username=,
     * password= and type= lines. A user is stored as soon as all three values are set. For
     * example, the lines [user], username=a, password=b and type=c yield User(a, b, c).
     */
    public void reload() {
        String userconfigFile = Config.getConfigDir() + File.separator + configFile;
        logger.info("load vasp server config from  :" + userconfigFile);
        // The list is cleared before reading, so a missing or unreadable file leaves no users and
        // every authen call fails.
        users.clear();

        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(userconfigFile);
            reader = new BufferedReader(fileReader);
            String s = "";
            String username = null;
            String password = null;
            String type = null;
            boolean foundUser = false;
            while ((s = reader.readLine()) != null) {
                // Lines are matched untrimmed, so comment markers and keys must start in the first
                // column.
                if (s.startsWith("#")) {
                    continue;
                }
                if (s.equals("[user]")) {
                    foundUser = true;
                    username = null;
                    password = null;
                    type = null;
                } else if (s.startsWith("username") && foundUser) {
                    username = getValue(s);
                } else if (s.startsWith("password") && foundUser) {
                    password = getValue(s);
                } else if (s.startsWith("type") && foundUser) {
                    type = getValue(s);
                }
                // After a user is added the values are reset, so a second full set of keys inside
                // the same block adds another user.
                if (username != null && password != null && type != null) {
                    User user = new User(username, password, type);
                    users.add(user);
                    username = null;
                    password = null;
                    type = null;
                }
            }
            reader.close();
            fileReader.close();
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(),ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(),ex);
        }finally{
            if(fileReader!=null)
            try {
                fileReader.close();
            } catch (IOException ex) {
                logger.error("fail to close stream:"+ex);
            }
            if(reader!=null)
            try {
                reader.close();
            } catch (IOException ex) {
                 logger.error("fail to close stream:"+ex);
            }
        }
    }

    /**
     * Returns the trimmed text after the first '=', or null when there is none. For example,
     * "password = a=b " yields "a=b".
     */
    public String getValue(String s) {
        int i = s.indexOf('=');
        return i < 0 ? null : s.substring(i + 1).trim();
    }

    /**
     * Builds a header row with the same CommandUtils.format arguments that User.toString uses,
     * then appends one row per user, each preceded by CRLF.
     */
    public String listUsers() {
        StringBuffer buff = new StringBuffer();
        buff.append(CommandUtils.format("username", 0, 23));
        buff.append(CommandUtils.format("password", 0, 23));
        buff.append(CommandUtils.format("type", 0, 10));
        for (User user : users) {
            buff.append("\r\n").append(user.toString());
        }
        return buff.toString();
    }

    static class User {

        String user,pass,type;

        public User(String user, String pass, String type) {
            this.user = user;
            this.pass = pass;
            this.type = type;
        }

        boolean equals(String username, String password, String type) {
            return user.equals(username) && pass.equals(password) && this.type.equals(type);
        }

        public String toString() {
            return CommandUtils.format(user, 0, 23) + CommandUtils.format(pass, 0, 23) + CommandUtils.format(type, 0, 10);
        }
    }
}
