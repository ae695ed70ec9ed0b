// Stand-in for the Green-Marl compiler, which cannot be had here (see README).
package oracle.gm.api;

/**
 * Compiles Green-Marl source into Java.
 */
public interface GreenMarlCompiler extends AutoCloseable {
    CodeCompilationResult compileCode(String className, String content, NamespaceInfo namespaceInfo,
            CompilerOptions options) throws InterruptedException;

    @Override
    void close();
}
