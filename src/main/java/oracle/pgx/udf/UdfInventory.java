/*
 * Indexes user-defined function signatures by namespace, so a compiler can look up the functions
 * each namespace offers.
 */
package oracle.pgx.udf;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The user-defined functions that programs may call, by namespace.
 */
public class UdfInventory {
    private final Map<String, List<UdfSchema>> schemasByNamespace;

    public UdfInventory(Collection<UdfSchema> schemas) {
        // The LinkedHashMap keeps namespaces in the order they first appear, and each list keeps
        // input order, duplicates included.
        schemasByNamespace = schemas.stream()
                .collect(Collectors.groupingBy(UdfSchema::getNamespace, LinkedHashMap::new, Collectors.toList()));
    }

    public Set<String> getNamespaces() {
        return schemasByNamespace.keySet();
    }

    public List<UdfSchema> getSchemas(String namespace) {
        // Null for a namespace that has no schemas.
        return schemasByNamespace.get(namespace);
    }
}
