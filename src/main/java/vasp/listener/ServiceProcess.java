/*
 * Builds the gateway's services from service.conf in the config folder and keeps them in step with
 * that file. readConfig parses the sections into ServiceConfig records. create loads each class,
 * wraps it in a VaspProcess with its instance count and compiles its rule, while update swaps the
 * class and rule of a process that already exists. The constructor only creates; reloadAll also
 * starts new services and removes the ones no longer listed, and reload changes a single named
 * one.
 */
package vasp.listener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import utils.Config;
import utils.SystemJarLoader;

import vasp.MessageProcess;
import vasp.utils.ConfigLoader;
import vasp.utils.VaspUtils;

/**
 * The services of config/service.conf: one [service] section each, with its name, jarfile (empty
 * for a class on the class path), classname, instances, params (a comma list of the message
 * fields the rule reads) and rule (the JEP expression that picks its messages).
 */
public class ServiceProcess extends ServiceProcessImpl {

    /**
     * getProcess is asked with this prefix plus the service name, e.g. "smsws.vasp:type=sms" for a
     * service named sms.
     */
    public static final String PREFIX = "smsws.vasp:type=";

    public ServiceProcess(MessageProcess responseProcessor) {
        super(responseProcessor);
        // A service whose class or rule fails is logged and left out; the other services still
        // load.
        for (ServiceConfig config : readConfig()) {
            create(config);
        }
    }

    /**
     * Re-reads the named service and swaps its class and rule.
     */
    public void reload(String module) {
        // The whole file is read again; the first section with the wanted name and a running
        // process is applied, and later duplicates are not looked at.
        for (ServiceConfig config : readConfig()) {
            VaspProcess process = getProcess(PREFIX + config.name);
            if (config.name.equals(module) && process != null) {
                update(process, config);
                return;
            }
        }
        // A name missing from the file and a name with no running process give the same warning.
        logger.warn("service " + module + " is not running or not configured");
    }

    /**
     * Re-reads the file: listed services are updated, new ones created and started, the others
     * stopped and destroyed.
     */
    public synchronized void reloadAll() {
        // removed starts as a copy of all processes; each one still listed is taken out, so what
        // is left is what the file dropped.
        Vector<VaspProcess> removed = new Vector<VaspProcess>(processes);
        for (ServiceConfig config : readConfig()) {
            VaspProcess process = getProcess(PREFIX + config.name);
            if (process != null) {
                update(process, config);
                removed.remove(process);
            } else {
                // Unlike in the constructor, a service that is new on reload is started at once.
                process = create(config);
                if (process != null) {
                    process.start();
                }
            }
        }
        for (VaspProcess process : removed) {
            logger.info("remove service " + process.getName());
            process.stop();
            process.destroy();
            processes.remove(process);
        }
    }

    private VaspProcess create(ServiceConfig config) {
        try {
            Class c = SystemJarLoader.findClass(config.jarfile, config.classname);
            VaspProcess process = new VaspProcess(responseProcessor, config.name, c, config.instances);
            // A rule that fails to compile throws before processes.add, so the service is not kept
            // and create returns null.
            process.rule.recompile(config.params, config.rule);
            processes.add(process);
            logger.info("service " + config.name + " loaded: " + process.rule);
            return process;
        } catch (Exception ex) {
            logger.error("fail to load service " + config.name + ": " + ex.getMessage(), ex);
            return null;
        }
    }

    private void update(VaspProcess process, ServiceConfig config) {
        try {
            // If findClass throws, setListener and recompile are never reached, so the old class
            // and rule stay in place.
            process.setListener(SystemJarLoader.findClass(config.jarfile, config.classname));
            process.rule.recompile(config.params, config.rule);
            logger.info("service " + config.name + " reloaded: " + process.rule);
        } catch (Exception ex) {
            logger.error("fail to reload service " + config.name + ": " + ex.getMessage(), ex);
        }
    }

    private Vector<ServiceConfig> readConfig() {
        Vector<ServiceConfig> configs = new Vector<ServiceConfig>();
        String configFile = Config.getConfigDir() + File.separator + "service.conf";
        logger.info("load services from " + configFile);
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(configFile));
            ServiceConfig config = null;
            String s;
            while ((s = ConfigLoader.read(r)) != null) {
                // Lines come trimmed; lines before the first [service], lines starting with # and
                // lines whose '=' is missing or first are skipped.
                int i = s.indexOf('=');
                if (s.equals("[service]")) {
                    config = new ServiceConfig();
                    configs.add(config);
                } else if (config != null && i > 0 && !s.startsWith("#")) {
                    // The value is everything after the first '=', so a rule may hold '=' itself:
                    // "rule = a == 1" gives key rule and value "a == 1".
                    config.set(s.substring(0, i).trim(), s.substring(i + 1).trim());
                }
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                    logger.error("fail to close stream:" + ex);
                }
            }
        }
        return configs;
    }

    static class ServiceConfig {

        String name;
        String jarfile;
        String classname;
        /**
         * instances stays 1 unless the section sets it; 1 is also the default passed to getInt.
         */
        int instances = 1;
        String[] params;
        String rule;

        void set(String key, String value) {
            if ("name".equals(key)) {
                name = value;
            } else if ("jarfile".equals(key)) {
                jarfile = value;
            } else if ("classname".equals(key)) {
                classname = value;
            } else if ("instances".equals(key)) {
                instances = VaspUtils.getInt(value, 1);
            } else if ("params".equals(key)) {
                // Splits on commas with any spaces around them: "sender , receiver" gives
                // {"sender", "receiver"}.
                params = value.split("\\s*,\\s*");
            } else if ("rule".equals(key)) {
                rule = value;
            }
        }
    }
}
