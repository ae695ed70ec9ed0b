package oracle.pgx.api;

/**
 * Thrown when a compiled program lacks what it needs to run, such as its entry procedure.
 */
public class MalformedProgramException extends Exception {
    public MalformedProgramException(String message) {
        super(message);
    }
}
