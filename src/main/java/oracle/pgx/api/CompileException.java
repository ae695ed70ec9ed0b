package oracle.pgx.api;

/**
 * Thrown when a program cannot be compiled or loaded.
 */
public class CompileException extends Exception {
    public CompileException(String message) {
        super(message);
    }

    public CompileException(String message, Throwable cause) {
        super(message, cause);
    }
}
