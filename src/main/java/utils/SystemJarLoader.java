package utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Loads plug-in classes from their jar files. An empty jar file name means the class is on the
 * class path. Each call uses a new class loader, so a changed jar is read again.
 */
public class SystemJarLoader {

    public static Class<?> findClass(String jarFile, String className) throws IOException,
            ClassNotFoundException, PrivilegedActionException {
        if (jarFile == null || jarFile.length() == 0) {
            return Class.forName(className);
        }
        File file = new File(jarFile);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        final URL url = file.toURI().toURL();
        ClassLoader loader = AccessController.doPrivileged(new PrivilegedExceptionAction<ClassLoader>() {
            public ClassLoader run() {
                return new URLClassLoader(new URL[]{url}, SystemJarLoader.class.getClassLoader());
            }
        });
        return Class.forName(className, true, loader);
    }

    public static Object loadClass(String jarFile, String className) throws IOException,
            ClassNotFoundException, InstantiationException, IllegalAccessException,
            PrivilegedActionException {
        return findClass(jarFile, className).newInstance();
    }
}
