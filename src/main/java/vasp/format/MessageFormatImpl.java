package vasp.format;

import java.io.File;

import org.apache.log4j.Logger;

import transport.message.Request;

import utils.Config;

import vasp.utils.ModuleLoader;

/**
 * Applies the "format" modules listed in module.conf. The lock keeps format, reload and destroy
 * from overlapping.
 */
public class MessageFormatImpl implements MessageFormat {

    MessageFormat[] modules;
    Logger logger ;
    Object lock = new Object();

    public MessageFormatImpl() {
         logger = Logger.getLogger("Smsgate");
        String configFile = Config.getConfigDir() + File.separator + "module.conf";
        ModuleLoader loader = new ModuleLoader();
        modules = loader.loadConfig(configFile, "format", new MessageFormat[0]);
    }

    /**
     * With no configured modules the request is returned unchanged.
     */
    public Request format(Request request) {
        synchronized (lock) {
            // only the first configured formatter is applied
            for (MessageFormat module : modules) {
                return module.format(request);
            }
            return request;
        }
    }

    public void reload() {
        synchronized (lock) {
            String configFile = Config.getConfigDir() + File.separator + "module.conf";
            ModuleLoader loader = new ModuleLoader();
            // The array is swapped under the lock, so format never sees a half-loaded set. The
            // loader reloads the listed modules and destroys the others.
            modules = loader.loadConfig(configFile, "format", modules);
        }
    }

    public void destroy() {
        logger.info("destroy all service module modules");
        synchronized (lock) {
            for (MessageFormat module : modules) {
                module.destroy();
            }
        }
    }
}
