package oracle.pgx.utils;

import java.util.UUID;

/**
 * Random values.
 */
public final class RandomUtils {
    private RandomUtils() {
    }

    /**
     * A random string of hex digits, valid in Java class names and file names.
     */
    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
