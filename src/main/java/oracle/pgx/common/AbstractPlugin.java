package oracle.pgx.common;

/**
 * Base of the classes that a host loads as plug-ins.
 */
public abstract class AbstractPlugin {
}
