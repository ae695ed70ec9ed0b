package ${packageName};

public class ${className} implements oracle.pgx.algorithms.Algorithm {
    public String getId() {
        return "${id}";
    }

    public boolean isSequential() {
        return ${sequential};
    }

    public Class<? extends oracle.pgx.runtime.App> getAppClass() {
        return ${appClass}.class;
    }
}
