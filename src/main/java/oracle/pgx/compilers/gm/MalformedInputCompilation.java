package oracle.pgx.compilers.gm;

import java.io.OutputStream;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

/**
 * Representation of a {@link GmCompiler} result for a failed {@link GmCompiler#compile compile}.
 */
public class MalformedInputCompilation implements GmCompilation {

    /**
     * Holds either the Green-Marl warnings and errors or a metadata parsing message.
     */
    private final String message;

    /**
     * Constructs a new malformed compilation.
     *
     * @param message errors from compilation (Green-Marl and Java)
     */
    public MalformedInputCompilation(String message) {
        this.message = message;
    }

    @Override
    public boolean inputMalformed() {
        return true;
    }

    @Override
    public String getMessages() {
        return message;
    }

    /**
     * Always null here, so callers check inputMalformed() before using the result or metadata.
     */
    @Override
    public Class<? extends App> getResult() {
        return null;
    }

    /**
     * A failed compilation has no classes to package, so this always throws IllegalStateException.
     */
    @Override
    public void writeAsJar(OutputStream jarTarget) {
        throw new IllegalStateException(ErrorMessages.getMessage("FAILED_COMPILATION_TO_JAR"));
    }

    @Override
    public SmAlgorithmMetaData getAlgorithmMetaData() {
        return null;
    }
}
