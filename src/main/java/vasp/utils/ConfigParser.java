/*
 * Reads a config file line by line through ConfigLoader.read until it returns null, and hands each
 * key/value pair to two overridable onValue hooks. Only the first '=' splits a line, so "a = b =
 * c" gives name "a" and value "b = c". The default hooks only log at debug level.
 */
package vasp.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads "key = value" lines, skipping blank lines and '#' comments, and hands each to both
 * onValue forms: the whole value, and the value split at commas.
 */
public class ConfigParser {

    protected Logger logger;

    public ConfigParser(String name) {
        logger = Logger.getLogger(name);
    }

    public void parser(String file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String s;
            while ((s = ConfigLoader.read(reader)) != null) {
                int i = s.indexOf('=');
                // A line starting with '#' is skipped even if it holds '=', and any line with no
                // '=' is skipped too.
                if (s.startsWith("#") || i < 0) {
                    continue;
                }
                String name = s.substring(0, i).trim();
                String value = s.substring(i + 1).trim();
                onValue(name, value);
                // The value is trimmed before splitting, so "x, y ," gives ["x", "y"]: split drops
                // the trailing empty piece. An empty value still gives one empty string.
                String[] values = value.split(",");
                for (int j = 0; j < values.length; j++) {
                    values[j] = values[j].trim();
                }
                onValue(name, values);
            }
        } finally {
            // The reader is closed even when a hook throws.
            reader.close();
        }
    }

    protected void onValue(String name, String value) {
        logger.debug(name + "=" + value);
    }

    protected void onValue(String name, String[] values) {
        logger.debug(name + "=" + values.length + " values");
    }
}
