/*
 * Builds Module instances from a sectioned config file, where a "[name]" header is followed by
 * jarfile and classname entries, and each pair is handed to SystemJarLoader. loadModule returns
 * the first section whose class loads. loadConfig instead gathers every matching section and
 * reconciles the result with the modules passed in: those whose class is listed again are reloaded
 * and kept, new classes are loaded from their jars, and passed modules not listed are destroyed.
 * Both methods scan the file once, line by line, and log load or read failures rather than throw
 * them.
 */
package vasp.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Vector;

import utils.SystemJarLoader;

import vasp.Module;

public class ModuleLoader extends ConfigLoader {
    public ModuleLoader() {
        super("ModuleLoader");
    }

    /**
     * Returns null when the file is missing or unreadable, or when no matching section yields a
     * loadable class. Only a matching header resets the pending keys, so jarfile or classname
     * lines after some other header still count while a matching section is open, and the two keys
     * may come in either order.
     */
    public Module loadModule(String config, String mdlname) {
        logger.info("load " + mdlname + " module from " + config);
        try {
            FileReader f = new FileReader(config);
            BufferedReader r = new BufferedReader(f);
            boolean isModuleConfig = false;
            String jarFile = null;
            String className = null;
            String prefix = "[" + mdlname + "]";

            while (true) {
                String s = read(r);

                if (s == null)
                    break;
                if (s.startsWith("#"))
                    continue;

                if (s.equals(prefix)) {
                    jarFile = null;
                    className = null;
                    isModuleConfig = true;
                } else if (s.startsWith("jarfile") && isModuleConfig) {
                    jarFile = getValue(s, "=");
                } else if (s.startsWith("classname") && isModuleConfig) {
                    className = getValue(s, "=");
                }

                if (isModuleConfig && (jarFile != null)
                    && (className != null)) {
                    logger.info("load class " + className + " from "
                        + jarFile);
                    try {
                        Module module = (Module) SystemJarLoader.loadClass(jarFile,
                            className);
                        // The readers are closed here because returning skips the close calls
                        // after the loop.
                        r.close();
                        f.close();
                        return module;
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (ClassNotFoundException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (InstantiationException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (IllegalAccessException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (PrivilegedActionException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                    // a failed load closes the section; the next matching header opens another
                    isModuleConfig = false;
                }
            }
            r.close();
            f.close();

            return null;
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);

            return null;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);

            return null;
        }
    }

    /**
     * Example: passing [A, B] with a config listing sections for A and C reloads A, loads C and
     * destroys B, returning [A, C] in config order. If the file cannot be opened or a read fails,
     * no passed module is destroyed; a read failure midway returns only what was loaded so far.
     */
    public <T> T[] loadConfig(String config, String mdlname,
        Module[] modules) {
        logger.info("load " + mdlname + " module from " + config);

        Vector<Module> loaded = new Vector<Module>();

        try {
            // Starts as every passed module; each one matched by class name is taken out, so
            // whatever is left at the end gets destroyed.
            Vector<Module> removed = new Vector<Module>();

            if (modules != null)
                for (Module module : modules)
                    removed.add(module);

            FileReader f = new FileReader(config);
            BufferedReader r = new BufferedReader(f);

            // parse config rule
            boolean isModuleConfig = false;
            String jarFile = null;
            String className = null;
            String prefix = "[" + mdlname + "]";

            while (true) {
                String s = read(r);

                if (s == null)
                    break;
                if (s.startsWith("#"))
                    continue;

                if (s.equals(prefix)) {
                    jarFile = null;
                    className = null;
                    isModuleConfig = true;
                }

                if (s.startsWith("jarfile") && isModuleConfig)
                    jarFile = getValue(s, "=");
                else if (s.startsWith("classname") && isModuleConfig)
                    className = getValue(s, "=");

                if (isModuleConfig && (jarFile != null)
                    && (className != null)) {
                    // A class already loaded in this pass is skipped, so duplicate sections yield
                    // one module; the section is closed all the same.
                    if (findModule(className, loaded) != null) {
                        isModuleConfig = false;
                        continue;
                    }
                    logger.info("load class " + className + " from "
                        + jarFile);

                    Module module = findModule(className, removed);

                    // A module already passed in is reloaded in place rather than loaded again
                    // from the jar, even if the section names a different jar.
                    if (module != null) {
                        module.reload();
                        loaded.add(module);
                        removed.remove(module);
                    } else {
                        // A load failure is logged and the module is just left out of the result.
                        try {
                            module = (Module) SystemJarLoader.loadClass(jarFile,
                                className);
                            loaded.add(module);
                        } catch (PrivilegedActionException ex) {
                            logger.error(ex.getMessage(), ex);
                        } catch (IOException ex) {
                            logger.error(ex.getMessage(), ex);
                        } catch (ClassNotFoundException ex) {
                            logger.error(ex.getMessage(), ex);
                        } catch (InstantiationException ex) {
                            logger.error(ex.getMessage(), ex);
                        } catch (IllegalAccessException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }

                    isModuleConfig = false;
                    jarFile = null;
                    className = null;
                }
            }
            r.close();
            f.close();
            // modules no longer listed in the config are destroyed
            for (Module destroyModule : removed)
                destroyModule.destroy();
            // when nothing was loaded, none of the passed modules is kept
            if (loaded.size() == 0 && modules != null)
                modules = Arrays.copyOf(modules, 0);
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }

        // When nothing was loaded, the passed array is returned as is, which may be null; it is
        // empty once the config was read.
        if (loaded.size() == 0)
            return (T[]) modules;
        // The copy takes the runtime array type of the passed array, so the unchecked cast to T[]
        // holds when T matches it; with no passed array the result is a plain Module[].
        Module[] data = loaded.toArray(new Module[loaded.size()]);
        return (T[]) Arrays.copyOf(data, loaded.size(),
            modules != null ? modules.getClass() : Module[].class);
    }

    /**
     * Matches on the exact fully qualified class name and returns the first such module, or null
     * for a null vector or no match.
     */
    private Module findModule(String className, Vector<Module> v) {
        if (v == null)
            return null;
        for (Module module : v)
        	if (module.getClass().getName().equals(className))
        		return module;

        return null;
    }
}
