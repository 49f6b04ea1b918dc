package vasp.utils;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base of the readers of the gateway's "key = value" config files.
 */
public class ConfigLoader {

    protected Logger logger;

    public ConfigLoader(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * The next line, trimmed, or null at the end.
     */
    public static String read(BufferedReader reader) throws IOException {
        String s = reader.readLine();
        return s == null ? null : s.trim();
    }

    /**
     * The trimmed text after the first separator, or null when there is none.
     */
    public String getValue(String line, String separator) {
        int i = line.indexOf(separator);
        return i < 0 ? null : line.substring(i + separator.length()).trim();
    }

    /**
     * The number after the first '=', or defaultValue when there is none.
     */
    public static int getValue(String line, int defaultValue) {
        int i = line.indexOf('=');
        return i < 0 ? defaultValue : VaspUtils.getInt(line.substring(i + 1).trim(), defaultValue);
    }
}
