package oracle.pgx.compilers.gm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.common.util.Versions;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.metadata.AlgorithmMetaData;
import oracle.pgx.runtime.App;
import oracle.pgx.runtime.GmGraph;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuccessfulCompilation implements GmCompilation {

    private static final Logger LOG = LoggerFactory.getLogger(SuccessfulCompilation.class);
    private final Collection<File> classFiles;
    private final Class<? extends App> appClass;
    private final String serviceClassName;
    private final AlgorithmMetaData algorithmMetaData;

    private final String id;
    private final String message;

    /**
     * Construct a {@code SuccessfulCompilation} with the specified class files and the specified application class.
     *
     * @param appClass     the compiled application class
     * @param algorithmMetaData the metadata of the compiled algorithm
     * @param serviceClassName the simple name of the service class, relative to the package of the application class
     * @param message the message that we return to the user.
     * @param classFiles   the sequence of class files.
     * @param id unique id of this compilation result
     */
    SuccessfulCompilation(Class<? extends App> appClass,
                          AlgorithmMetaData algorithmMetaData,
                          String serviceClassName,
                          String message,
                          Collection<File> classFiles,
                          String id) {
        this.classFiles = classFiles;
        this.appClass = appClass;
        this.algorithmMetaData = algorithmMetaData;
        this.serviceClassName = serviceClassName;
        this.message = message;
        this.id = id;
    }

    /**
     * A successful compilation never reports malformed input.
     */
    public boolean inputMalformed() {
        return false;
    }

    public String getMessages() {
        return message;
    }

    @Override public Class<? extends App> getResult() {
        return appClass;
    }

    /**
     * Write this object as a JAR.
     *
     * @param out the output stream to write the content of the JAR to
     * @throws IOException
     */
    public void writeAsJar(OutputStream out) throws IOException {
        final String packageName = appClass.getPackage().getName();
        // The manifest records the version of the library that contains GmGraph, not the version
        // of the compiled algorithm.
        final String pgxVersion = Versions.getVersionOf(GmGraph.class);
        // Closing the JarOutputStream finishes the archive and also closes the caller's stream.
        // The manifest is passed to the constructor so that it is written as the first entry,
        // before any class files.
        try (JarOutputStream outStream = new JarOutputStream(out, createManifest(pgxVersion))) {
            writeClassFiles(outStream, packageName);
            writeServiceDeclaration(outStream, packageName);
            writeMetaDataFile(outStream, algorithmMetaData, id);
        }
    }

    @Override public AlgorithmMetaData getAlgorithmMetaData() {
        return algorithmMetaData;
    }

    /**
     * Write the class files to the JAR output stream.
     *
     * @param outStream   the JAR output stream
     * @param packageName the root package of the compilation unit (to decide
     *                    in which path the class files should be added)
     * @throws IOException
     */
    private void writeClassFiles(JarOutputStream outStream, String packageName) throws IOException {
        LOG.debug("packageName = {}", packageName);
        // JAR entry paths use '/' separators, so package "a.b.c" becomes directory "a/b/c", under
        // which the class files are placed.
        String baseDirName = packageName.replace('.', '/');
        LOG.debug("baseDirName = {}", baseDirName);

        for (File classFile : classFiles) {
            writeClassFile(outStream, classFile, baseDirName);
        }
    }

    private void writeServiceDeclaration(JarOutputStream outStream, String packageName) throws IOException {
        // This is the ServiceLoader provider file for oracle.pgx.algorithms.Algorithm. Its content
        // is written straight after the entry is added, so the two calls must stay in this order.
        addEntry(outStream, "META-INF/" + "services/oracle.pgx.algorithms.Algorithm");
        // the declaration is a simple text file with the qualified name of the class
        IOUtils.write(packageName + '.' + serviceClassName, outStream, StandardCharsets.UTF_8);
    }

    private static Manifest createManifest(String pgxVersion) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Pgx-Version", pgxVersion);
        return manifest;
    }

    private static void writeClassFile(JarOutputStream outStream, File classFile, String baseDirName) throws IOException {
        addEntry(outStream, baseDirName + '/' + classFile.getName());
        Files.copy(classFile.toPath(), outStream);
    }

    private static void addEntry(JarOutputStream outStream, String name) throws IOException {
        outStream.putNextEntry(new JarEntry(name));
    }

    /**
     * The metadata goes as JSON into an entry named after the id. It is written as bytes, as the
     * ObjectMapper would close the stream it writes to.
     */
    private static void writeMetaDataFile(JarOutputStream outStream, AlgorithmMetaData metaData, String id) throws IOException {
        addEntry(outStream, id + ".json");
        outStream.write(new ObjectMapper().writeValueAsBytes(metaData));
    }
}
