package oracle.pgx.compilers;

import oracle.pgx.api.CompileException;

/**
 * Helpers that run the steps of a compiler.
 */
public final class Compilers {

    /**
     * A compilation step that may fail with a {@link CompileException}.
     */
    public interface CompileTask<T> {
        T call() throws CompileException;
    }

    private Compilers() {
    }

    public static void initCompiler(PgxCompiler<?> compiler) {
        compiler.initCompiler();
    }

    public static <T> T compile(CompileTask<T> task) throws CompileException {
        return task.call();
    }
}
