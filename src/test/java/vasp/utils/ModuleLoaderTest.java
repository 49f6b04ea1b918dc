/*
 * Drives ModuleLoader against jars that TestHome builds at test time from one source template, so
 * each plugin class records its lifecycle calls in a static list. loadConfig takes a config path,
 * a section name and the modules from the previous pass. The tests check which sections become
 * modules, which earlier instances survive a second pass and which are destroyed, and what
 * loadModule returns for the same file.
 */
package vasp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

import vasp.Module;
import vasp.TestHome;

public class ModuleLoaderTest {

    /**
     * Each %s becomes the class name, giving a class whose static calls list gains "reload Name"
     * or "destroy Name". The tests read that list by reflection, since the classes exist only
     * inside the built jars.
     */
    static final String SOURCE = "package plugin;\n"
        + "public class %s implements vasp.Module {\n"
        + "  public static java.util.List<String> calls = new java.util.ArrayList<>();\n"
        + "  public void reload() { calls.add(\"reload %s\"); }\n"
        + "  public void destroy() { calls.add(\"destroy %s\"); }\n"
        + "}\n";

    @Test
    public void loadsFromJarReloadsListedAndDestroysUnlisted() throws Exception {
        File home = TestHome.create();
        File a = TestHome.jar(home, "a", "plugin.Alpha", SOURCE.replace("%s", "Alpha"));
        File b = TestHome.jar(home, "b", "plugin.Beta", SOURCE.replace("%s", "Beta"));
        File conf = new File(home, "test.conf");
        // Only the two [plug] sections count, the second one written with spaces around '=', so
        // first has length 2 and starts with Alpha. [other] names a class that is not in jar a and
        // must not be loaded.
        TestHome.write(home, "test.conf", "# two plug-ins\n[plug]\njarfile=" + a + "\nclassname=plugin.Alpha\n"
            + "[other]\njarfile=" + a + "\nclassname=plugin.Other\n"
            + "[plug]\njarfile = " + b + "\nclassname = plugin.Beta\n");
        ModuleLoader loader = new ModuleLoader();
        Module[] first = loader.loadConfig(conf.getPath(), "plug", new Module[0]);
        assertEquals(2, first.length);
        assertEquals("plugin.Alpha", first[0].getClass().getName());
        assertEquals("plugin.Alpha", loader.loadModule(conf.getPath(), "plug").getClass().getName());

        TestHome.write(home, "test.conf", "[plug]\njarfile=" + a + "\nclassname=plugin.Alpha\n");
        Module[] second = loader.loadConfig(conf.getPath(), "plug", first);
        assertEquals(1, second.length);
        // The Alpha instance from the first pass is handed back, not rebuilt, while Beta, whose
        // section is gone, is destroyed. The single entry in each list shows that the first load
        // called neither reload nor destroy.
        assertSame(first[0], second[0]);
        Object calls = first[1].getClass().getField("calls").get(null);
        assertEquals("[destroy Beta]", calls.toString());
        assertEquals("[reload Alpha]", first[0].getClass().getField("calls").get(null).toString());
    }

    @Test
    public void aRepeatedOrFailedSectionLoadsNoOtherSectionsClass() throws Exception {
        File home = TestHome.create();
        File a = TestHome.jar(home, "a", "plugin.Gamma", SOURCE.replace("%s", "Gamma"));
        File b = TestHome.jar(home, "b", "plugin.Delta", SOURCE.replace("%s", "Delta"));
        File conf = new File(home, "test.conf");
        TestHome.write(home, "test.conf", "[plug]\njarfile=" + a + "\nclassname=plugin.Gamma\n"
            + "[plug]\njarfile=" + a + "\nclassname=plugin.Gamma\n[other]\njarfile=" + b + "\nclassname=plugin.Delta\n");
        ModuleLoader loader = new ModuleLoader();
        // The same [plug] section written twice yields one module, and the Delta of [other] is not
        // picked up.
        Module[] loaded = loader.loadConfig(conf.getPath(), "plug", new Module[0]);
        assertEquals(1, loaded.length);

        TestHome.write(home, "test.conf", "[plug]\njarfile=" + a + "\nclassname=plugin.Missing\n"
            + "[other]\njarfile=" + b + "\nclassname=plugin.Delta\n");
        // With the [plug] class missing from jar a, loadModule gives null rather than falling back
        // to the Delta of [other].
        assertNull(loader.loadModule(conf.getPath(), "plug"));

        // a reload that loads nothing keeps none of the modules it destroyed
        assertEquals(0, loader.loadConfig(conf.getPath(), "plug", loaded).length);
        assertEquals("[destroy Gamma]", loaded[0].getClass().getField("calls").get(null).toString());
    }
}
