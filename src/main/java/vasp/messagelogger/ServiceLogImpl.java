/*
 * Process-wide singleton that fans each message out to every ServiceLog module that ModuleLoader
 * builds from module.conf in the config directory under the "msglog" key. log, reload, destroy,
 * instance and getMaxSessionId all hold the same lock, so reload cannot replace the module array
 * while another of these calls iterates it.
 */
package vasp.messagelogger;

import java.io.File;

import org.apache.log4j.Logger;

import transport.message.Message;

import utils.Config;

import vasp.utils.ModuleLoader;

/**
 * xu ly dieu chuyen log
 */
public class ServiceLogImpl {

    ServiceLog[] modules;
    Logger logger;
    Object lock;

    /**
     * singleton class
     */
    private static ServiceLogImpl serviceLog;

    private ServiceLogImpl() {
        this.lock = new Object();
        String configFile = Config.getConfigDir() + File.separator
                + "module.conf";
        logger = Logger.getLogger(ServiceLogImpl.class);
        ModuleLoader loader = new ModuleLoader();
        modules = loader.loadConfig(configFile,
                "msglog", new ServiceLog[0]);
    }

    /**
     * Synchronized lazy creation, so module.conf is loaded by the constructor once per process.
     */
    public synchronized static ServiceLogImpl getServiceLog() {
        if (serviceLog == null) {
            serviceLog = new ServiceLogImpl();
        }
        return serviceLog;
    }

    /**
     * Linear search by exact name; returns null when no module matches or none were loaded, and
     * reads the array without taking the lock.
     */
    public ServiceLog getServiceLog(String name) {
        if (this.modules == null) {
            return null;
        }
        for (ServiceLog module : modules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /**
     * ghi message vao tat ca cac module log
     *
     * @param message
     */
    public void log(Message message) {
        synchronized (lock) {
            for (ServiceLog module : modules) {
                module.log(message);
            }
        }
    }

    /**
     * reload tat ca cac config
     */
    public void reload() {
        synchronized (lock) {
            // The loader is always given a non-null array, the current modules, and its result
            // replaces them.
            if (modules == null) {
                modules = new ServiceLog[0];
            }
            String configFile = Config.getConfigDir() + File.separator
                    + "module.conf";
            ModuleLoader loader = new ModuleLoader();
            modules = loader.loadConfig(configFile,
                    "msglog", modules);
        }
    }

    public void destroy() {
        logger.info("destroy all message log modules");
        synchronized (lock) {
            for (ServiceLog module : modules) {
                module.destroy();
            }
        }
    }

    public void instance() {
        logger.info("start all message log modules");
        synchronized (lock) {
            for (ServiceLog module : modules) {
                module.instance();
            }
        }
    }

    /**
     * lay session id lon nhat trong he thong
     *
     * @return
     */
    public int getMaxSessionId() {
        // Starting at 0 means the result is the largest positive session id across modules, or 0
        // when none is positive or there are no modules.
        int maxSession = 0;
        synchronized (lock) {
            for (ServiceLog module : modules) {
                int theMaxSession = module.getMaxSessionId();
                if (theMaxSession > maxSession) {
                    maxSession = theMaxSession;
                }
            }
        }
        return maxSession;
    }
}
