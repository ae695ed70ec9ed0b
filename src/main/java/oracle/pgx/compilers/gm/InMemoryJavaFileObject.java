/*
 * Hands a string of Java source to the javax.tools compiler API as though it were a source file.
 */
package oracle.pgx.compilers.gm;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * Java source held in memory, named after its class.
 */
class InMemoryJavaFileObject extends SimpleJavaFileObject {
    private final String code;

    InMemoryJavaFileObject(String className, String code) {
        super(URI.create("string:///" + className + Kind.SOURCE.extension), Kind.SOURCE);
        this.code = code;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return code;
    }
}
