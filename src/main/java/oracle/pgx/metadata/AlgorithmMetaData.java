package oracle.pgx.metadata;

/**
 * What is known of a compiled algorithm.
 */
public interface AlgorithmMetaData {
    String getProcedureName();
}
