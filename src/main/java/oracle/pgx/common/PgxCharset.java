package oracle.pgx.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset of program sources and generated code.
 */
public final class PgxCharset {
    private PgxCharset() {
    }

    public static Charset getCharset() {
        return StandardCharsets.UTF_8;
    }
}
