/*
 * Turns Green-Marl source into a loaded App class. The Green-Marl compiler emits Java and writes a
 * metadata JSON file. A service class is generated from a text template. The system Java compiler
 * compiles both into a fresh directory under srcPath. The class files are then defined through one
 * class loader shared by all compilations. Instance state is created lazily and then reused: the
 * Green-Marl compiler by initCompiler, and the template by initTemplate. compile orders the steps
 * so each exists before use, and it reads the metadata file only after the Green-Marl step has
 * written it.
 */
package oracle.pgx.compilers.gm;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import oracle.gm.SpoofaxJavaGreenMarlCompiler;
import oracle.gm.api.CodeCompilationResult;
import oracle.gm.api.CompilerOptions;
import oracle.gm.api.CompilerOptionsBuilder;
import oracle.gm.api.GreenMarlCompiler;
import oracle.gm.api.NamespaceInfo;
import oracle.gm.api.Option;
import oracle.pgx.api.CompileException;
import oracle.pgx.api.MalformedProgramException;
import oracle.pgx.common.PgxCharset;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.compilers.AbstractCompiler;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.compilers.Language;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.udf.UdfInventory;
import oracle.pgx.udf.UdfSchema;
import oracle.pgx.utils.RandomUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiler for Green-Marl source code.
 */
public class GmCompiler extends AbstractCompiler<GmCompilation> {
    private static final Logger LOG = LoggerFactory.getLogger(GmCompiler.class);

    /**
     * Prefix given to every name produced by uniquify.
     */
    private static final String TMP_FILE_PREFIX = "GM_";

    /**
     * Used as the Java package of generated code, as the package defined in AppClassLoader, and as
     * the subdirectory scanned for class files.
     */
    public static final String JAVA_PACKAGE = "GM_GENERATED";

    /**
     * Initial StringBuilder capacity for the assembled classpath.
     */
    private static final int EXPECTED_BUFFER_DATA = 4096;

    /**
     * Shared by every compile call on this instance. A loader cannot define the same class name
     * twice, so each compilation relies on uniquify for fresh class names.
     */
    private final AppClassLoader classLoader = new AppClassLoader(GmCompiler.class.getClassLoader());

    /**
     * Null until initTemplate first reads the template resource; reused afterwards.
     */
    private String template;
    /**
     * Null until initCompiler runs; close() calls it, so it assumes initialization happened.
     */
    protected GreenMarlCompiler compiler;

    /**
     * Constructs a new {@link GmCompiler}.
     *
     * @param pgxConfig the PGX config
     */
    public GmCompiler(PgxConfig pgxConfig) {
        super(pgxConfig);
    }

    @Override
    public Language getLanguage() {
        return Language.GM;
    }

    @Override
    public synchronized void initCompiler() {
        if (compiler == null) {
            compiler = new SpoofaxJavaGreenMarlCompiler(PgxCharset.getCharset());
        }
    }

    @Override
    public GmCompilation compile(String content, String id, boolean parallel, List<String> additionalFlags,
            UdfInventory udfInventory, File srcPath) throws CompileException {
        // Must run before compileGreenMarl, which dereferences the compiler field.
        Compilers.initCompiler(this);

        // srcPath is required because the output directory is created inside it.
        Objects.requireNonNull(srcPath);

        String classPath = initClasspath(srcPath);
        initTemplate();

        // A missing id becomes a generated one, e.g. "GM_id_" followed by a random string.
        if (id == null) {
            id = uniquify("id");
        }

        // Fresh class, directory and service names keep compilations from colliding on disk or in
        // the shared class loader.
        String className = uniquify("app");
        File outDir = createUniqueOutputDirectory(className, srcPath);
        String serviceClassName = uniquify("service");
        // The Green-Marl compiler writes metadata to this path through the options, and
        // createCompilationResult reads it back.
        Path algorithmMetaDataPath = outDir.toPath().resolve(className + ".json");
        CompilerOptions options = createCompilerOptions(parallel, additionalFlags, algorithmMetaDataPath);

        CodeCompilationResult codeCompilationResult = compileGreenMarl(className, content, options, udfInventory);
        // Messages are collected before the validity check so that the failure result also carries
        // Green-Marl warnings and errors.
        String compilationMessages = assembleCompilerOutput(codeCompilationResult);
        // Invalid Green-Marl input yields a MalformedInputCompilation result instead of an
        // exception.
        if (!codeCompilationResult.isCodeValid()) {
            return new MalformedInputCompilation(compilationMessages);
        }

        // The assert is checked only with assertions enabled; otherwise an empty Optional makes
        // get() throw NoSuchElementException.
        assert codeCompilationResult.getJavaCode().isPresent();
        final String javaSourceCode = codeCompilationResult.getJavaCode().get();
        LOG.debug("Compiled java code:\n{}", javaSourceCode);
        Collection<File> classFiles = compileJava(className, serviceClassName, javaSourceCode, id, parallel, outDir, classPath);

        Class<? extends App> appClass = loadClassesAndReturnAppClass(classFiles, className);

        // The service class itself is not loaded here; only its name is passed on.
        return createCompilationResult(appClass, serviceClassName, compilationMessages, classFiles, id, algorithmMetaDataPath);
    }

    /**
     * Files.createDirectory fails if the directory already exists or its parent is missing. Both
     * cases surface as CompileException.
     */
    protected File createUniqueOutputDirectory(String className, File srcPath) throws CompileException {
        Path outDir = Paths.get(srcPath.getPath(), className);
        try {
            Path createdPath = Files.createDirectory(outDir);
            return createdPath.toFile();
        } catch (IOException e) {
            throw new CompileException(ErrorMessages.getMessage("COULD_NOT_INITIALIZE_COMPILER", e));
        }
    }

    /**
     * Options are set in a fixed order: package, cancellation checks, metadata file, translated
     * flags, then sequential mode. For example, parallel=false with only unknown flags gives
     * cancellation checks plus MAKE_CODE_SEQUENTIAL.
     */
    protected static CompilerOptions createCompilerOptions(boolean parallel, List<String> additionalFlags, Path algorithmMetaDataPath) {
        Collection<Option> translatedOptions = CompileOptionTranslator.translateFlags(additionalFlags);

        CompilerOptionsBuilder builder = new CompilerOptionsBuilder();
        builder.setJavaPackage(JAVA_PACKAGE);
        builder.setOption(Option.GENERATE_CANCELLATION_CHECKS);
        builder.setMetaDataOutputFile(algorithmMetaDataPath.toString());
        translatedOptions.forEach(builder::setOption);

        if (!parallel) {
            builder.setOption(Option.MAKE_CODE_SEQUENTIAL);
        }

        return builder.build();
    }

    /**
     * Namespace info is built before the call so the Green-Marl compiler can resolve UDF calls. An
     * interrupted compilation is reported as a CompileException with the interruption as its
     * cause.
     */
    protected CodeCompilationResult compileGreenMarl(String className, String content, CompilerOptions compilerOptions, UdfInventory udfInventory) throws CompileException {
        NamespaceInfo namespaceInfo = createNamespaceInfo(udfInventory);
        return Compilers.compile(() -> {
            try {
                return compiler.compileCode(className, content, namespaceInfo, compilerOptions);
            } catch (InterruptedException e) {
                String errorMsg = ErrorMessages.getMessage("COMPILATION_FAILED", "");
                throw new CompileException(errorMsg, e);
            }
        });
    }

    /**
     * Each UDF namespace becomes one entry holding the signatures of all its schemas. The debug
     * guard avoids walking every signature when debug logging is off.
     */
    private NamespaceInfo createNamespaceInfo(UdfInventory udfInventory) {
        NamespaceInfo namespaceInfo = new NamespaceInfo();
        udfInventory.getNamespaces().forEach(ns -> {
            List<NamespaceInfo.MethodSignature> methodSignatures =
                    udfInventory.getSchemas(ns).stream().map(this::convertSchema).collect(Collectors.toList());
            namespaceInfo.addNamespaceContent(ns, methodSignatures);
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug("Passing UDF information to compiler");
            for (String ns : namespaceInfo.getNamespaces()) {
                namespaceInfo.getMethodSignatures(ns).stream()
                        .map(Objects::toString)
                        .forEach(signature -> LOG.debug("\t{}", signature));
            }
        }

        return namespaceInfo;
    }

    /**
     * Property types are reduced to their Java classes, with argument order kept, so the
     * Green-Marl compiler can type-check calls.
     */
    private NamespaceInfo.MethodSignature convertSchema(UdfSchema udfSchema) {
        String namespace = udfSchema.getNamespace();
        String name = udfSchema.getName();
        Class<?> returnType = udfSchema.getReturnType().getTypeClass();
        List<Class<?>> argumentTypes = udfSchema.getArguments().stream()
                .map(UdfSchema.Argument::getType)
                .map(PropertyType::getTypeClass)
                .collect(Collectors.toList());
        return new NamespaceInfo.MethodSignature(namespace, name, returnType, argumentTypes);
    }

    /**
     * Has no URLs of its own, so it sees only classes from its parent plus bytes defined through
     * defineAndLoadClass.
     */
    private static final class AppClassLoader extends URLClassLoader {

        AppClassLoader(ClassLoader parent) {
            super(new URL[]{}, parent);

            // getPackage also checks ancestor loaders, and defining an already-defined package
            // throws IllegalArgumentException, so the package is defined only when no loader knows
            // it yet.
            if (getPackage(GmCompiler.JAVA_PACKAGE) == null) {
                definePackage(GmCompiler.JAVA_PACKAGE, null, null, null, null, null, null, null);
            }
        }

        Class<?> defineAndLoadClass(String className, byte[] classBytes) {
            // The bytes must describe exactly JAVA_PACKAGE.className, otherwise defineClass throws
            // NoClassDefFoundError.
            return defineClass(GmCompiler.JAVA_PACKAGE + '.' + className, classBytes, 0, classBytes.length);
        }

    }

    /**
     * Both units go to one javac run so the service class can refer to the generated app class.
     */
    protected Collection<File> compileJava(String className, String serviceClassName, String javaSourceCode, String id, boolean parallel, File outDir, String classPath) throws CompileException {
        JavaFileObject jfoGen = new InMemoryJavaFileObject(className, javaSourceCode);
        JavaFileObject jfoService = generateServiceCode(className, serviceClassName, id, parallel);

        Iterable<JavaFileObject> compilationUnits = Arrays.asList(jfoGen, jfoService);

        return compileJavaToClassFiles(compilationUnits, classPath, outDir.toPath());
    }

    private JavaFileObject generateServiceCode(String className, String serviceClassName, String id, boolean parallel) {

        // Pattern.quote makes each "${...}" placeholder literal, because replaceAll otherwise
        // treats "$" and "{" in the pattern as regex syntax.
        String serviceCode = template.replaceAll(Pattern.quote("${packageName}"), JAVA_PACKAGE);
        serviceCode = serviceCode.replaceAll(Pattern.quote("${className}"), serviceClassName);
        // Only id comes from the caller, and replaceAll reads "$" and "\" in a replacement
        // specially. Without quoteReplacement an id like "a$1" would be treated as a group
        // reference.
        serviceCode = serviceCode.replaceAll(Pattern.quote("${id}"), Matcher.quoteReplacement(id));
        // The template receives "true" when parallel is false.
        serviceCode = serviceCode.replaceAll(Pattern.quote("${sequential}"), String.valueOf(!parallel));
        serviceCode = serviceCode.replaceAll(Pattern.quote("${appClass}"), JAVA_PACKAGE + '.' + className);

        LOG.debug("service class \n{}", serviceCode);
        return new InMemoryJavaFileObject(serviceClassName, serviceCode);
    }

    /**
     * Create {@link GmCompilation compilation result} holding all information from Green-Marl and in-memory compilation.
     */
    protected GmCompilation createCompilationResult(Class<? extends App> appClass, String serviceClassName, String compilationMessages, Collection<File> classFiles, String id, Path algorithmMetaDataPath) {
        try {
            SmAlgorithmMetaData metaData = SmAlgorithmMetaData.createFromURI(algorithmMetaDataPath.toUri());
            LOG.debug("Using {} as entry procedure", metaData.getProcedureName());
            return new SuccessfulCompilation(appClass, metaData, serviceClassName, compilationMessages, classFiles, id);
        } catch (MalformedProgramException e) {
            return new MalformedInputCompilation(e.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("error while parsing the metadata : " + e.getMessage());
        }
    }

    private Collection<File> compileJavaToClassFiles(Iterable<JavaFileObject> compilationUnits, String classPath, Path outDir) throws CompileException {
        // ToolProvider returns null when the running Java installation has no compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        if (compiler == null) {
            throw new CompileException(ErrorMessages.getMessage("JAVA_COMPILER_NOT_FOUND"));
        }

        // javac writes classes into package subdirectories under -d, which is why
        // getGeneratedClassFiles looks in outDir/GM_GENERATED.
        List<String> options = Arrays.asList(
                "-classpath", classPath,
                "-d", outDir.toString()
        );

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        boolean succeeded;
        // The file manager is closed by try-with-resources. An IOException from creating or
        // closing it becomes a CompileException.
        try (JavaFileManager manager = compiler.getStandardFileManager(diagnostics, null, PgxCharset.getCharset())) {
            JavaCompiler.CompilationTask task =
                    compiler.getTask(null, manager, diagnostics, options, null, compilationUnits);

            succeeded = task.call();
        } catch (IOException e) {
            throw new CompileException(e.getMessage(), e);
        }
        // Diagnostics are formatted after the task finishes, for both the failure message and the
        // debug log.
        String compilerOutput = assembleCompilerOutput(diagnostics);

        if (!succeeded) {
            throw new CompileException(ErrorMessages.getMessage("COMPILATION_FAILED", "\n" + compilerOutput));
        }

        // On success, any non-empty output consists of warnings or notes, which are logged only at
        // debug level.
        if (!compilerOutput.isEmpty()) {
            LOG.debug(compilerOutput);
        }

        List<File> files = getGeneratedClassFiles(outDir);
        if (LOG.isDebugEnabled()) {
            files.forEach(file -> LOG.debug("adding class file: {}", file.getName()));
        }

        return files;
    }

    /**
     * Every .class file directly in the package directory is returned, including nested classes
     * such as "X$1.class".
     */
    private List<File> getGeneratedClassFiles(Path outDir) throws CompileException {
        try (Stream<Path> paths = Files.list(Paths.get(outDir.toString(), GmCompiler.JAVA_PACKAGE))) {
            return paths.filter(p -> p.getFileName().toString().endsWith(".class"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // The code string is passed as the message itself, not looked up through
            // ErrorMessages.
            throw new CompileException("CLASS_FILE_NOT_FOUND", e);
        }
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends App> loadClassesAndReturnAppClass(Collection<File> classFiles, String className) throws CompileException {
        final Collection<Class<?>> loadedClasses = new ArrayList<>(classFiles.size());
        for (File f : classFiles) {
            loadedClasses.add(loadClass(f));
        }

        Class<? extends App> loadedAlgorithmClass = (Class<? extends App>) loadedClasses.stream()
                .filter(c -> c.getSimpleName().equals(className))
                .filter(App.class::isAssignableFrom)
                .findAny()
                .orElseThrow(() -> new CompileException("No App class found for name " + className));
        LOG.debug("found App class: {}", loadedAlgorithmClass);
        return loadedAlgorithmClass;
    }


    private Class<?> loadClass(File file) throws CompileException {
        // The file name without ".class" is the binary simple name, e.g. "app$1.class" gives
        // "app$1", which is prefixed with the package in defineAndLoadClass.
        final String className = file.getName().replace(".class", "");
        try {
            // Bytes are read through a file URL connection and passed straight to the shared
            // loader. Any failure, including a LinkageError-free exception during define, is
            // wrapped in CompileException.
            URL url = new URL("file:" + file.getAbsolutePath());
            URLConnection con = url.openConnection();
            try (InputStream is = con.getInputStream()) {
                byte[] classData = IOUtils.toByteArray(is);
                return classLoader.defineAndLoadClass(className, classData);
            }
        } catch (Exception e) {
            throw new CompileException("Error while loading class " + className, e);
        }
    }

    /**
     * Builds the javac classpath from the JVM's java.class.path, a separator, and then the entries
     * of the context loader. Failing that it uses this class's loader, and finally a reflective
     * getClassPath() on the context loader. srcPath only feeds the debug log.
     */
    protected String initClasspath(File srcPath) throws CompileException {
        try {
            URL url = srcPath.toURI().toURL();
            LOG.debug("init classloader with URL " + url.toString());
            StringBuilder sb = new StringBuilder(EXPECTED_BUFFER_DATA);
            String property = System.getProperty("java.class.path");
            // A system classpath longer than 3,000,000 characters is rejected before it is copied.
            if (property.length() > 3000000) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("UNEXPECTED_SYSTEM_CLASS_PATH_VALUE", property));
            }
            sb.append(property);
            sb.append(File.pathSeparator);

            ClassLoader cl = getContextClassLoader();
            if (cl instanceof URLClassLoader) {
                appendURLs(sb, (URLClassLoader) cl);
            } else {
                ClassLoader currentCl = GmCompiler.class.getClassLoader();
                if (currentCl instanceof URLClassLoader) {
                    appendURLs(sb, (URLClassLoader) currentCl);
                } else {
                    try {
                        // Reached only when neither loader is a URLClassLoader. The method must
                        // exist on the context loader's own class and return a String.
                        Method m = cl.getClass().getDeclaredMethod("getClassPath");
                        Object res = m.invoke(cl);
                        if (res instanceof String) {
                            sb.append((String) res);
                        } else {
                            throw new CompileException("unexpected WebLogic version; getClassPath() did not return string");
                        }
                    } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
                        throw new CompileException("can't retrieve classpath of context class loader.", e);
                    }
                }
            }
            String classpath = sb.toString();
            LOG.debug("Classpath: {}", classpath);
            return classpath;
        } catch (MalformedURLException e) {
            throw new CompileException("got MalformedURLException", e);
        }
    }

    protected void initTemplate() throws CompileException {
        // Loaded at most once per instance; later calls reuse the cached text.
        if (template != null) {
            return;
        }

        try (final InputStream is = GmCompiler.class.getResourceAsStream("/templates/Algorithm.java.tpl")) {
            template = IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CompileException(ErrorMessages.getMessage("COULD_NOT_INITIALIZE_COMPILER", e));
        }
    }

    /**
     * Warnings come first, then errors, joined by the platform line separator. Empty lists give an
     * empty string.
     */
    protected static String assembleCompilerOutput(CodeCompilationResult codeCompilationResult) {
        Stream<String> warnings = codeCompilationResult.getWarnings().stream();
        Stream<String> errors = codeCompilationResult.getErrors().stream();
        return Stream.concat(warnings, errors).collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Each diagnostic becomes "sourceUri:line message" plus a line separator, with "<null>" when
     * it has no source. The result is empty when there are no diagnostics.
     */
    private static String assembleCompilerOutput(DiagnosticCollector<JavaFileObject> diagnostics) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            stringBuilder.append(diagnostic.getSource() != null ? diagnostic.getSource().toUri() : "<null>").append(":")
                    .append(diagnostic.getLineNumber()).append(" ").append(diagnostic.getMessage(Locale.getDefault()))
                    .append(System.lineSeparator());
        }
        return stringBuilder.toString();
    }

    /**
     * Falls back to the system loader when the current thread has no context loader.
     */
    private static ClassLoader getContextClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        return cl;
    }

    /**
     * uniquify("app") gives "GM_app_" plus a random string, while null or "" gives "GM_" plus the
     * random string.
     */
    protected static String uniquify(String name) {
        String uuid = RandomUtils.randomString();
        if (Strings.isNullOrEmpty(name)) {
            return TMP_FILE_PREFIX + uuid;
        } else {
            return TMP_FILE_PREFIX + name + "_" + uuid;
        }
    }

    /**
     * Entries follow the loader's getURLs order.
     */
    private static void appendURLs(StringBuilder sb, URLClassLoader cl) {
        for (URL url : cl.getURLs()) {
            // The result ends with a trailing separator. Percent-encoding, such as "%20" for a
            // space, is decoded.
            sb.append(FileUtils.toFile(url)).append(File.pathSeparator);
        }
    }

    @Override
    public void close() throws Exception {
        compiler.close();
    }
}
