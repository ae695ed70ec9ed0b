package oracle.pgx.compilers;

/**
 * The languages that compiler plug-ins handle.
 */
public enum Language {
    GM
}
