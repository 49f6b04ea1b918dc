/*
 * Reads database.conf from the config directory for a driver, the path of an encrypted connection
 * file, a check query and a pooling flag. It then decrypts that file for the connection string,
 * username and password and passes all six values to DataStores.init. A missing or unreadable
 * piece makes loadConfig return quietly with the error only logged, so this call then initialises
 * nothing.
 */
package vasp.utils;

import desktopapplication1.EncryptDecryptUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import utils.Config;
import utils.DataStores;

public class DatabaseLoader extends ConfigLoader {
    public DatabaseLoader() {
        super("Database");
    }

    public void loadConfig() {
        String configFile = Config.getConfigDir() + File.separator
            + "database.conf";
        try {
            FileReader f = new FileReader(configFile);
            BufferedReader r = new BufferedReader(f);
            String driver = null;
            String connection_file = null;
            // These defaults apply when the file has no sqlcheck or pooling line; a later line
            // with the same key overrides an earlier one.
            String sqlcheck = "select 1 from dual";
            boolean pooling = false;

            while (true) {
                String s = read(r);

                if (s == null)
                    break;
                if (s.startsWith("#"))
                    continue;
                // Keys are matched by line prefix; pooling is on only when its value is exactly
                // "true".
                if (s.startsWith("driver")) {
                    driver = getValue(s, "=");
                } else if (s.startsWith("connection_file")) {
                    connection_file = getValue(s, "=");
                } else if (s.startsWith("sqlcheck")) {
                    sqlcheck = getValue(s, "=");
                } else if (s.startsWith("pooling")) {
                    pooling = "true".equals(getValue(s, "="));
                }
            }
            r.close();

            // Both the driver and the connection file are required; without either, no credentials
            // are read.
            if (driver == null || connection_file == null)
                return;

            String connection = null;
            String username = null;
            String password = null;

            // parsing: the decrypted file holds connection, username and password lines
            try {
            	String connectionInfo =  EncryptDecryptUtils.decryptFile(connection_file);
                String[] propertyVal = connectionInfo.split("\\n");

                // Exactly three lines are required. String.split drops trailing empty strings, so
                // a final newline still gives three, but a blank line between entries or a fourth
                // line leaves the credentials null and the method returns.
                if (propertyVal.length == 3) {
                    // Keeps the text after the first '=' on each line, so a value may hold '='.
                    for (int i = 0; i < propertyVal.length; i++)
                        propertyVal[i] = propertyVal[i].replaceFirst(".*?=", "");

                    connection = propertyVal[0];
                    username = propertyVal[1];
                    password = propertyVal[2];
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            	
                logger.error(ex);
            }

            // init connection
            if (connection == null || username == null || password == null)
                return;

            DataStores.init(driver, connection, username, password, sqlcheck,
                pooling);

            return;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
