/*
 * Outcome of compiling one Green-Marl program: a malformed-input flag with its messages, or the
 * generated App class, its metadata and a JAR writer.
 */
package oracle.pgx.compilers;

import java.io.IOException;
import java.io.OutputStream;

import oracle.pgx.metadata.AlgorithmMetaData;
import oracle.pgx.runtime.App;

/**
 * Result of compiling a Green-Marl program.
 */
public interface GmCompilation {
    boolean inputMalformed();

    String getMessages();

    Class<? extends App> getResult();

    void writeAsJar(OutputStream out) throws IOException;

    AlgorithmMetaData getAlgorithmMetaData();
}
