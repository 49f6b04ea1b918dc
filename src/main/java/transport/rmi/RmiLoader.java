/*
 * Reads url, username and password from rmi-listener.conf in the configuration directory and
 * either builds a new RmiListener or passes the values to an existing one's reload(). When any of
 * the three is missing, the listener passed in is returned unchanged, which may be null.
 */
package transport.rmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

import utils.Config;
import utils.Queue;

import vasp.utils.ConfigLoader;

public class RmiLoader {
    public static RmiListener loadConfig(RmiListener rmilistener, Queue rx) {
        Logger logger = Logger.getLogger(RmiLoader.class);
        String url = null;
        String username = null;
        String password = null;
        try {
            String configFile = Config.getConfigDir() + File.separator + "rmi-listener.conf";
            logger.info("load rmi config from: " + configFile);
            FileReader f = new FileReader(configFile);
            BufferedReader r = new BufferedReader(f);
            String s = ConfigLoader.read(r);
            while (s != null) {
                // Lines are matched by prefix and the value is everything after the first '=',
                // trimmed, as long as '=' is neither first nor last; e.g. "url = abc" has '=' at
                // index 4 of 9 characters and yields "abc", while "url=" is ignored. A later
                // matching line overrides an earlier one.
                if (s.startsWith("url")) {
                    int i = s.indexOf('=');
                    if (i > 0 && i < s.length() - 1) {
                        url = s.substring(i + 1).trim();
                    }
                }
                if (s.startsWith("username")) {
                    int i = s.indexOf('=');
                    if (i > 0 && i < s.length() - 1) {
                        username = s.substring(i + 1).trim();
                    }
                }
                if (s.startsWith("password")) {
                    int i = s.indexOf('=');
                    if (i > 0 && i < s.length() - 1) {
                        password = s.substring(i + 1).trim();
                    }
                }
                s = ConfigLoader.read(r);
            }
            r.close();
            f.close();
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        if (url != null && username != null && password != null) {
            if (rmilistener == null) {
                logger.info("instance rmi listener url=" + url + ", username=" + username);
                return new RmiListener(url, username, password, rx);
            } else {
                rmilistener.reload(url, username, password);
                return rmilistener;
            }
        } else {
            return rmilistener;
        }
    }
}
