// Stands in for the host that loads the compiler plug-in (see README): it does the host's part
// for one Green-Marl file and writes the compiled algorithm as a JAR.
package oracle.pgx.host;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.compilers.gm.GmCompilerFacade;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.udf.UdfInventory;

/**
 * Arguments: a Green-Marl source file, the JAR to write, then optional optimization flags.
 */
public final class CompileToJar {
    private CompileToJar() {
    }

    public static void main(String[] args) throws Exception {
        URL plugin = GmCompilerFacade.class.getProtectionDomain().getCodeSource().getLocation();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{plugin}, CompileToJar.class.getClassLoader()));

        String source = Files.readString(Paths.get(args[0]));
        List<String> flags = Arrays.asList(args).subList(2, args.length);
        try (PgxCompiler<GmCompilation> compiler = new GmCompilerFacade().getCompiler(new PgxConfig())) {
            GmCompilation compilation = compiler.compile(source, null, true, flags, new UdfInventory(List.of()),
                    Files.createTempDirectory("gm").toFile());
            System.out.println(compilation.getMessages());
            if (compilation.inputMalformed()) {
                System.exit(1);
            }
            System.out.println("entry procedure: " + compilation.getAlgorithmMetaData().getProcedureName());
            try (OutputStream out = new FileOutputStream(args[1])) {
                compilation.writeAsJar(out);
            }
        }
    }
}
