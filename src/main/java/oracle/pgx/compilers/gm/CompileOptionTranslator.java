/*
 * Maps user-facing optimization flag strings to Green-Marl compiler options through one static
 * lookup table built when the class is initialized. createTranslation keys the table by each enum
 * constant's flag string, and translateFlags looks every incoming string up in that table, keeping
 * the input order.
 */
package oracle.pgx.compilers.gm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.gm.api.Option;
import oracle.pgx.api.GmCompilerOptimization;

/**
 * Translates {@link GmCompilerOptimization} flags into the equivalent Green-Marl compiler
 * {@link Option options}. Flags without a translation are ignored.
 */
final class CompileOptionTranslator {

    /**
     * Keyed by GmCompilerOptimization.getFlag() strings, not enum constants, so callers can pass
     * raw flag text.
     */
    private static final Map<String, Option> TRANSLATION = createTranslation();

    private CompileOptionTranslator() {
    }

    /**
     * Unknown strings are dropped rather than rejected, and duplicates are kept: ["x", f, f] for a
     * mapped flag f yields two copies of its option. Several flags map to the same option, so the
     * result can also repeat an option.
     */
    static Collection<Option> translateFlags(Collection<String> flags) {
        return flags.stream().filter(TRANSLATION::containsKey).map(TRANSLATION::get).collect(Collectors.toList());
    }

    /**
     * Collectors.toMap throws IllegalStateException on a repeated key, so two constants sharing
     * one flag string would make class initialization fail.
     */
    private static Map<String, Option> createTranslation() {
        Map<GmCompilerOptimization, Option> translation = new HashMap<>();
        //@formatter:off
        translation.put(GmCompilerOptimization.AUTO_TRANSFORM_MS_BFS, Option.DISABLE_MS_BFS);
        translation.put(GmCompilerOptimization.COMMON_NEIGHBOR_ITERATION, Option.DISABLE_COMMON_NEIGHBOR_ITERATION);
        translation.put(GmCompilerOptimization.COMMON_NEIGHBOR_ITERATION_EARLY_PRUNING, Option.DISABLE_EARLY_PRUNING);
        translation.put(GmCompilerOptimization.EDGE_ITERATOR_TO_NODE_ITERATOR, Option.DISABLE_EDGE_ITERATION_TO_NODE_ITERATION);
        // Four flags (ELIMINATE_EMPTY_CODE, ELIMINATE_UNUSED_VARIABLES, REMOVE_UNUSED_PROPERTIES,
        // REMOVE_UNUSED_SCALARS) all turn on the same dead-code option, and three
        // (HOIST_STATEMENTS, MOVE_ASSIGNS, MOVE_FOREACH) share DISABLE_HOIST_STATEMENTS.
        translation.put(GmCompilerOptimization.ELIMINATE_EMPTY_CODE, Option.DISABLE_ELIMINATE_DEAD_CODE);
        translation.put(GmCompilerOptimization.ELIMINATE_UNUSED_VARIABLES, Option.DISABLE_ELIMINATE_DEAD_CODE);
        translation.put(GmCompilerOptimization.FIXED_PRINT_ORDER, Option.ALLOW_PRINT_REORDERING);
        translation.put(GmCompilerOptimization.HOIST_RESOURCES, Option.DISABLE_HOIST_RESOURCES);
        translation.put(GmCompilerOptimization.HOIST_STATEMENTS, Option.DISABLE_HOIST_STATEMENTS);
        translation.put(GmCompilerOptimization.INLINE_VECTOR_OPERATORS, Option.DISABLE_INLINE_VECTOR_OPERATORS);
        translation.put(GmCompilerOptimization.MERGE_LOOPS, Option.DISABLE_LOOP_MERGING);
        translation.put(GmCompilerOptimization.MERGE_PROPERTIES, Option.DISABLE_PROPERTY_MERGING);
        translation.put(GmCompilerOptimization.MOVE_ASSIGNS, Option.DISABLE_HOIST_STATEMENTS);
        translation.put(GmCompilerOptimization.MOVE_FOREACH, Option.DISABLE_HOIST_STATEMENTS);
        translation.put(GmCompilerOptimization.PRECOMPUTE_DEGREE, Option.DISABLE_PRECOMPUTE_DECREE_PROPERTY);
        translation.put(GmCompilerOptimization.PRIVATIZATION, Option.DISABLE_PRIVATIZATION);
        translation.put(GmCompilerOptimization.REMOVE_UNUSED_PROPERTIES, Option.DISABLE_ELIMINATE_DEAD_CODE);
        translation.put(GmCompilerOptimization.REMOVE_UNUSED_SCALARS, Option.DISABLE_ELIMINATE_DEAD_CODE);
        translation.put(GmCompilerOptimization.SELECT_MAP_IMPLEMENTATION, Option.DISABLE_SPECIALIZE_MAPS);
        translation.put(GmCompilerOptimization.SELECT_SEQ_IMPLEMENTATION, Option.DISABLE_SPECIALIZE_SEQUENCES);
        translation.put(GmCompilerOptimization.SIMPLIFY_MIN_MAX_ASSIGN, Option.DISABLE_SIMPLIFY_MIN_MAX_ASSIGN);
        translation.put(GmCompilerOptimization.SPECIALIZE_GRAPH_TYPES, Option.DISABLE_SPECIALIZE_GRAPH_TYPES);
        //@formatter:on

        return translation.entrySet().stream().collect(Collectors.toMap(CompileOptionTranslator::toFlag, Map.Entry::getValue));
    }

    /**
     * Converts an entry's enum key to the string under which it is stored in TRANSLATION.
     */
    private static String toFlag(Map.Entry<GmCompilerOptimization, Option> entry) {
        return entry.getKey().getFlag();
    }
}
