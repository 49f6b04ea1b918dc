package vasp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * A gateway home for a test: a temporary folder holding a copy of the shipped config/, made the
 * working directory that utils.Config reads.
 */
public class TestHome {

    public static File create() throws IOException {
        File home = Files.createTempDirectory("gateway").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        try (Stream<Path> files = Files.list(new File("config").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, new File(config, p.getFileName().toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // no RMI listener on the shipped port: a test that wants one writes its own rmi-listener.conf
        new File(config, "rmi-listener.conf").delete();
        System.setProperty("user.dir", home.getAbsolutePath());
        return home;
    }

    /** A port free on 127.0.0.1 now. */
    public static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static void write(File home, String name, String text) throws IOException {
        File f = new File(home, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Compiles one class against the test class path and packs it into dir/name.jar.
     */
    public static File jar(File dir, String name, String className, String source) throws IOException {
        File src = new File(dir, "src-" + name);
        File java = new File(src, className.replace('.', '/') + ".java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), source.getBytes("UTF-8"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
            System.getProperty("java.class.path"), "-d", src.getPath(), java.getPath());
        if (rc != 0) {
            throw new IOException("compile failed: " + className);
        }
        File jar = new File(dir, name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            String entry = className.replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(new File(src, entry).toPath()));
            out.closeEntry();
        }
        return jar;
    }
}
