package oracle.pgx.config;

/**
 * Configuration that the host hands to its plug-ins.
 */
public class PgxConfig {
}
