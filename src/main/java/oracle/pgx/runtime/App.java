package oracle.pgx.runtime;

/**
 * Base of every compiled Green-Marl program.
 */
public abstract class App {
}
