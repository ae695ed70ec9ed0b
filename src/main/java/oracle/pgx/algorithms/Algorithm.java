package oracle.pgx.algorithms;

import oracle.pgx.runtime.App;

/**
 * Service that a compiled algorithm's JAR declares, leading to its {@link App} class.
 */
public interface Algorithm {
    String getId();

    boolean isSequential();

    Class<? extends App> getAppClass();
}
