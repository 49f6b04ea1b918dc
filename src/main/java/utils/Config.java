package utils;

import java.io.File;

/**
 * Folders of the gateway's home, which is the working directory (user.dir), read on each call.
 */
public class Config {

    public static String getCurrentDir() {
        return System.getProperty("user.dir");
    }

    public static String getConfigDir() {
        return getCurrentDir() + File.separator + "config";
    }

    public static String getLogDir() {
        return getCurrentDir() + File.separator + "log";
    }
}
