// Stand-in for the Green-Marl compiler, which cannot be had here (see README).
package oracle.gm.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The user-defined functions that a program may call, by namespace.
 */
public class NamespaceInfo {
    private final Map<String, List<MethodSignature>> signaturesByNamespace = new LinkedHashMap<>();

    public void addNamespaceContent(String namespace, List<MethodSignature> methodSignatures) {
        signaturesByNamespace.put(namespace, methodSignatures);
    }

    public Set<String> getNamespaces() {
        return signaturesByNamespace.keySet();
    }

    public List<MethodSignature> getMethodSignatures(String namespace) {
        return signaturesByNamespace.get(namespace);
    }

    /**
     * Signature of a function callable as namespace.name(...).
     */
    public static class MethodSignature {
        private final String namespace;
        private final String name;
        private final Class<?> returnType;
        private final List<Class<?>> argumentTypes;

        public MethodSignature(String namespace, String name, Class<?> returnType, List<Class<?>> argumentTypes) {
            this.namespace = namespace;
            this.name = name;
            this.returnType = returnType;
            this.argumentTypes = argumentTypes;
        }

        public String getName() {
            return name;
        }

        public List<Class<?>> getArgumentTypes() {
            return argumentTypes;
        }

        /**
         * For example "Long math.twice(Long)".
         */
        @Override
        public String toString() {
            return returnType.getSimpleName() + ' ' + namespace + '.' + name
                    + argumentTypes.stream().map(Class::getSimpleName).collect(Collectors.joining(", ", "(", ")"));
        }
    }
}
