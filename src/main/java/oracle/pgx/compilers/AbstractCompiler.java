package oracle.pgx.compilers;

import oracle.pgx.config.PgxConfig;

/**
 * Base of the compilers, holding the config they were made with.
 */
public abstract class AbstractCompiler<T> implements PgxCompiler<T> {
    protected final PgxConfig pgxConfig;

    protected AbstractCompiler(PgxConfig pgxConfig) {
        this.pgxConfig = pgxConfig;
    }
}
