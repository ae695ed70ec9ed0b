// Stand-in for the Green-Marl compiler, which cannot be had here (see README).
package oracle.gm.api;

/**
 * Builds {@link CompilerOptions}.
 */
public class CompilerOptionsBuilder {
    private final CompilerOptions compilerOptions = new CompilerOptions();

    public void setJavaPackage(String javaPackage) {
        compilerOptions.javaPackage = javaPackage;
    }

    public void setOption(Option option) {
        compilerOptions.options.add(option);
    }

    public void setMetaDataOutputFile(String metaDataOutputFile) {
        compilerOptions.metaDataOutputFile = metaDataOutputFile;
    }

    public CompilerOptions build() {
        return compilerOptions;
    }
}
