// Stand-in for the Green-Marl compiler, which cannot be had here (see README).
package oracle.gm.api;

import java.util.List;
import java.util.Optional;

/**
 * The Java code made from a Green-Marl program, or the errors that prevented it.
 */
public class CodeCompilationResult {
    private final String javaCode;
    private final List<String> warnings;
    private final List<String> errors;

    public CodeCompilationResult(String javaCode, List<String> warnings, List<String> errors) {
        this.javaCode = javaCode;
        this.warnings = warnings;
        this.errors = errors;
    }

    public boolean isCodeValid() {
        return errors.isEmpty();
    }

    public Optional<String> getJavaCode() {
        return Optional.ofNullable(javaCode);
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getErrors() {
        return errors;
    }
}
