/*
 * Drives the Green-Marl compiler plug-in through its facade. The tests compile a program into an
 * App subclass with metadata, report malformed source, package the result as a JAR that
 * ServiceLoader can read, translate optimization flags and check calls of user-defined functions.
 * Each test runs with a temporary folder as the source path and a URLClassLoader as context class
 * loader, the setup a plug-in host gives.
 */
package oracle.pgx.compilers.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import oracle.gm.api.Option;
import oracle.pgx.algorithms.Algorithm;
import oracle.pgx.api.CompileException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.udf.UdfInventory;
import oracle.pgx.udf.UdfSchema;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GmCompilerTest {
    /**
     * The smallest program with a single procedure; its name, out_degree, is what the metadata
     * must report as the entry procedure.
     */
    private static final String OUT_DEGREE = "procedure out_degree(G: Graph; degree: N_P<Int>) {\n"
            + "    Foreach (n: G.Nodes) {\n"
            + "        n.degree = n.NumNbrs();\n"
            + "    }\n"
            + "}\n";
    /**
     * An inventory with no namespaces, shared because the tests only read it.
     */
    private static final UdfInventory NO_UDFS = new UdfInventory(List.of());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GmCompilerFacade facade = new GmCompilerFacade();
    /**
     * JUnit 4 builds a new GmCompilerTest for each test method, so closing this compiler in one
     * test leaves the others unaffected.
     */
    private final PgxCompiler<GmCompilation> compiler = facade.getCompiler(new PgxConfig());

    /**
     * A plug-in host hands the compiler a URLClassLoader as the thread's context class loader.
     */
    @Before
    public void setContextClassLoader() {
        // The URL list is empty and the loader delegates to the test's loader, so no new classes
        // become visible; only the loader's type changes.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
    }

    private GmCompilation compile(String content, String id, List<String> flags, UdfInventory udfs) throws Exception {
        // Always compiles in parallel mode into the temporary folder; id may be null, as it is in
        // most tests.
        return compiler.compile(content, id, true, flags, udfs, tmp.getRoot());
    }

    @Test
    public void compilesProgramIntoAppClassWithEntryProcedure() throws Exception {
        assertEquals(Language.GM, facade.getLanguage());
        GmCompilation compilation = compile(OUT_DEGREE, null, List.of(), NO_UDFS);

        assertFalse(compilation.inputMalformed());
        // An empty string, not null, when there is nothing to report.
        assertEquals("", compilation.getMessages());
        assertTrue(App.class.isAssignableFrom(compilation.getResult()));
        assertEquals("out_degree", compilation.getAlgorithmMetaData().getProcedureName());

        // Counts open .jar descriptors before and after a second compile; a rise would show that
        // class-path JARs were left open.
        long openJars = countOpenJars();
        compile(OUT_DEGREE, null, List.of(), NO_UDFS);
        assertEquals("javac's jar handles are released", openJars, countOpenJars());

        // Closing comes last in this test because the compiler cannot be used afterwards.
        compiler.close();
        assertThrows(IllegalStateException.class, () -> compile(OUT_DEGREE, null, List.of(), NO_UDFS));
    }

    private static long countOpenJars() throws Exception {
        // Linux only: each entry of /proc/self/fd is a symbolic link to what that descriptor has
        // open, and listing fails where /proc is absent.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(".jar");
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void malformedSourceGivesMessagesAndNoJar() throws Exception {
        GmCompilation unbalanced = compile("procedure p(G: Graph) {\n  {\n}\n", null, List.of(), NO_UDFS);
        assertTrue(unbalanced.inputMalformed());
        assertEquals("line 1: '{' is never closed", unbalanced.getMessages());
        assertNull(unbalanced.getResult());
        // There is no result class, so there is nothing to package.
        assertThrows(IllegalStateException.class, () -> unbalanced.writeAsJar(new ByteArrayOutputStream()));

        assertEquals("line 1: no procedure found", compile("Int x;", null, List.of(), NO_UDFS).getMessages());
    }

    @Test
    public void jarDeclaresAlgorithmForServiceLoader() throws Exception {
        // A given id names the metadata entry, my-id.json, and is also the id that the loaded
        // Algorithm reports.
        GmCompilation compilation = compile(OUT_DEGREE, "my-id", List.of(), NO_UDFS);
        File jar = tmp.newFile("algorithm.jar");
        try (FileOutputStream out = new FileOutputStream(jar)) {
            compilation.writeAsJar(out);
        }

        List<String> entries = new ArrayList<>();
        // JarInputStream sees the manifest only at the start of the stream, so this also checks
        // that writeAsJar writes it first; the entries that follow come in written order.
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(Files.readAllBytes(jar.toPath())))) {
            assertEquals("1.0.0", in.getManifest().getMainAttributes().getValue("Pgx-Version"));
            for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                entries.add(entry.getName());
            }
        }
        // Expects two entries under GM_GENERATED, then the service declaration, then the metadata.
        assertEquals(4, entries.size());
        assertTrue(entries.get(0).startsWith("GM_GENERATED/") && entries.get(1).startsWith("GM_GENERATED/"));
        assertEquals(List.of("META-INF/services/oracle.pgx.algorithms.Algorithm", "my-id.json"), entries.subList(2, 4));

        // The parent is the test's loader, so the Algorithm named in the JAR's service file is the
        // same interface the test asks ServiceLoader for.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader())) {
            Algorithm algorithm = ServiceLoader.load(Algorithm.class, loader).findFirst().orElseThrow();
            assertEquals("my-id", algorithm.getId());
            // Follows from the parallel argument being true in compile.
            assertFalse(algorithm.isSequential());
            // Compared by name, because the class this loader reads from the JAR is a different
            // Class object from the one compilation returned.
            assertEquals(compilation.getResult().getName(), algorithm.getAppClass().getName());
        }
    }

    @Test
    public void flagsAreTranslatedInOrderAndUnknownOnesDropped() {
        // Worked example: merge_loops gives DISABLE_LOOP_MERGING, no_such_flag is dropped,
        // move_assigns and hoist_statements both give DISABLE_HOIST_STATEMENTS, and the repeated
        // merge_loops gives DISABLE_LOOP_MERGING again. The list keeps input order and keeps
        // duplicates.
        List<String> flags = List.of("merge_loops", "no_such_flag", "move_assigns", "hoist_statements", "merge_loops");
        assertEquals(List.of(Option.DISABLE_LOOP_MERGING, Option.DISABLE_HOIST_STATEMENTS, Option.DISABLE_HOIST_STATEMENTS,
                Option.DISABLE_LOOP_MERGING), CompileOptionTranslator.translateFlags(flags));

        Path metaData = tmp.getRoot().toPath().resolve("m.json");
        // The expected order is cancellation checks first, then the translated flags, then
        // MAKE_CODE_SEQUENTIAL when parallel is false.
        assertEquals(List.of(Option.GENERATE_CANCELLATION_CHECKS, Option.DISABLE_LOOP_MERGING, Option.MAKE_CODE_SEQUENTIAL),
                new ArrayList<>(GmCompiler.createCompilerOptions(false, List.of("merge_loops"), metaData).getOptions()));
        assertEquals(List.of(Option.GENERATE_CANCELLATION_CHECKS),
                new ArrayList<>(GmCompiler.createCompilerOptions(true, List.of(), metaData).getOptions()));
    }

    @Test
    public void udfCallsAreCheckedAgainstInventory() throws Exception {
        UdfInventory udfs = new UdfInventory(List.of(new UdfSchema("math", "twice", PropertyType.LONG,
                List.of(new UdfSchema.Argument(PropertyType.LONG)))));
        // %s chooses the called function; x is the single argument, so only the name decides
        // whether a signature matches.
        String program = "procedure p(G: Graph; x: Long) : Long {\n    Return math.%s(x);\n}\n";

        assertFalse(compile(String.format(program, "twice"), null, List.of(), udfs).inputMalformed());
        // thrice belongs to a known namespace but has no signature, so the call is reported
        // together with its argument count.
        assertEquals("line 2: no function math.thrice takes 1 arguments",
                compile(String.format(program, "thrice"), null, List.of(), udfs).getMessages());
    }

    @Test
    public void metaDataWithoutProcedureAndRejectedJavaFail() throws Exception {
        // The cast reaches GmCompiler helpers that the PgxCompiler interface does not expose.
        GmCompiler gmCompiler = (GmCompiler) compiler;
        Path metaData = tmp.newFile("empty.json").toPath();
        // Valid JSON with no procedureName; the result must come back marked malformed instead of
        // being thrown.
        Files.writeString(metaData, "{}");
        assertTrue(gmCompiler.createCompilationResult(App.class, "s", "", List.of(), "id", metaData).inputMalformed());

        gmCompiler.initTemplate();
        // The source extends an undefined class, so javac rejects it, and the error has to surface
        // as a CompileException.
        CompileException e = assertThrows(CompileException.class, () -> gmCompiler.compileJava("GM_app_x", "GM_service_x",
                "package GM_GENERATED; public class GM_app_x extends Missing {}", "id", true, tmp.getRoot(), ""));
        // Expects javac diagnostics in the form file:line followed by the message; the message is
        // also the assertion text, so a failure shows it.
        assertTrue(e.getMessage(), e.getMessage().contains("GM_app_x.java:1 cannot find symbol"));
    }
}
