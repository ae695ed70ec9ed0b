package oracle.pgx.api;

import java.util.Locale;

/**
 * Optimizations of the Green-Marl compiler that a user may turn off by flag.
 */
public enum GmCompilerOptimization {
    AUTO_TRANSFORM_MS_BFS,
    COMMON_NEIGHBOR_ITERATION,
    COMMON_NEIGHBOR_ITERATION_EARLY_PRUNING,
    EDGE_ITERATOR_TO_NODE_ITERATOR,
    ELIMINATE_EMPTY_CODE,
    ELIMINATE_UNUSED_VARIABLES,
    FIXED_PRINT_ORDER,
    HOIST_RESOURCES,
    HOIST_STATEMENTS,
    INLINE_VECTOR_OPERATORS,
    MERGE_LOOPS,
    MERGE_PROPERTIES,
    MOVE_ASSIGNS,
    MOVE_FOREACH,
    PRECOMPUTE_DEGREE,
    PRIVATIZATION,
    REMOVE_UNUSED_PROPERTIES,
    REMOVE_UNUSED_SCALARS,
    SELECT_MAP_IMPLEMENTATION,
    SELECT_SEQ_IMPLEMENTATION,
    SIMPLIFY_MIN_MAX_ASSIGN,
    SPECIALIZE_GRAPH_TYPES;

    /**
     * The flag is the name in lower case, for example "merge_loops".
     */
    public String getFlag() {
        return name().toLowerCase(Locale.ROOT);
    }
}
