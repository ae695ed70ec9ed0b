package oracle.pgx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Versions of the libraries on the class path.
 */
public final class Versions {
    private Versions() {
    }

    /**
     * Reads the version file of the folder or JAR that the class was loaded from.
     */
    public static String getVersionOf(Class<?> clazz) throws IOException {
        URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{location}, null);
                InputStream in = loader.getResourceAsStream("oracle/pgx/version.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty("version");
        }
    }
}
