package oracle.pgx.compilers;

import oracle.pgx.config.PgxConfig;

/**
 * Entry point of a compiler plug-in: the host asks it for a compiler of its {@link Language}.
 */
public interface PgxCompilerFacade<T> {
    Language getLanguage();

    PgxCompiler<T> getCompiler(PgxConfig pgxConfig);
}
