// Stand-in for the Green-Marl compiler, which cannot be had here (see README).
package oracle.gm.api;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Options of one compilation, made by a {@link CompilerOptionsBuilder}.
 */
public class CompilerOptions {
    final Set<Option> options = new LinkedHashSet<>();
    String javaPackage;
    String metaDataOutputFile;

    public Set<Option> getOptions() {
        return options;
    }

    public String getJavaPackage() {
        return javaPackage;
    }

    public String getMetaDataOutputFile() {
        return metaDataOutputFile;
    }
}
