/*
 * A closable compiler for one language; compile turns source text, given with an id, a parallel
 * switch, extra flags, callable functions and a folder, into a T.
 */
package oracle.pgx.compilers;

import java.io.File;
import java.util.List;

import oracle.pgx.api.CompileException;
import oracle.pgx.udf.UdfInventory;

/**
 * Compiles programs of one {@link Language}.
 */
public interface PgxCompiler<T> extends AutoCloseable {
    Language getLanguage();

    void initCompiler();

    T compile(String content, String id, boolean parallel, List<String> additionalFlags, UdfInventory udfInventory,
            File srcPath) throws CompileException;
}
