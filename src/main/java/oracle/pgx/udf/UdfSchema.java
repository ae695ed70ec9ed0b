/*
 * Holds a user-defined function's namespace, name, return PropertyType and ordered argument types;
 * UdfInventory groups instances by getNamespace.
 */
package oracle.pgx.udf;

import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * Signature of a user-defined function that programs may call as namespace.name(...).
 */
public class UdfSchema {
    private final String namespace;
    private final String name;
    /**
     * The result type comes from the same scalar PropertyType set as the arguments.
     */
    private final PropertyType returnType;
    /**
     * Stored as passed in; its size is the number of arguments a call takes, and its order gives
     * their positions.
     */
    private final List<Argument> arguments;

    public UdfSchema(String namespace, String name, PropertyType returnType, List<Argument> arguments) {
        this.namespace = namespace;
        this.name = name;
        this.returnType = returnType;
        this.arguments = arguments;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public PropertyType getReturnType() {
        return returnType;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    /**
     * An argument of a user-defined function.
     */
    public static class Argument {
        /**
         * Only a type is recorded for each argument, with no name.
         */
        private final PropertyType type;

        public Argument(PropertyType type) {
            this.type = type;
        }

        public PropertyType getType() {
            return type;
        }
    }
}
