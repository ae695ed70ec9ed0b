// Stand-in for the Green-Marl compiler, which cannot be had here (see README). It checks the
// procedure headers, the braces and the calls of user-defined functions, then writes a Java class
// extending App, with no algorithm code in it, and the metadata naming the first procedure.
package oracle.gm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.gm.api.CodeCompilationResult;
import oracle.gm.api.CompilerOptions;
import oracle.gm.api.GreenMarlCompiler;
import oracle.gm.api.NamespaceInfo;

public class SpoofaxJavaGreenMarlCompiler implements GreenMarlCompiler {
    private static final Pattern PROCEDURE = Pattern.compile("\\bprocedure\\s+(\\w+)\\s*\\(");
    private static final Pattern CALL = Pattern.compile("\\b(\\w+)\\.(\\w+)\\s*\\(");

    private final Charset charset;
    private boolean closed;

    public SpoofaxJavaGreenMarlCompiler(Charset charset) {
        this.charset = charset;
    }

    @Override
    public CodeCompilationResult compileCode(String className, String content, NamespaceInfo namespaceInfo,
            CompilerOptions options) {
        if (closed) {
            throw new IllegalStateException("the Green-Marl compiler is closed");
        }
        List<String> errors = new ArrayList<>();
        List<String> procedures = new ArrayList<>();
        Deque<Integer> openBraces = new ArrayDeque<>();
        String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            for (char c : line.toCharArray()) {
                if (c == '{') {
                    openBraces.push(i + 1);
                } else if (c == '}' && openBraces.poll() == null) {
                    errors.add("line " + (i + 1) + ": '}' closes no '{'");
                }
            }
            Matcher procedure = PROCEDURE.matcher(line);
            while (procedure.find()) {
                procedures.add(procedure.group(1));
            }
            Matcher call = CALL.matcher(line);
            while (call.find()) {
                String namespace = call.group(1);
                String name = call.group(2);
                int arguments = countArguments(line, call.end());
                if (namespaceInfo.getNamespaces().contains(namespace) && namespaceInfo.getMethodSignatures(namespace).stream()
                        .noneMatch(s -> s.getName().equals(name) && s.getArgumentTypes().size() == arguments)) {
                    errors.add("line " + (i + 1) + ": no function " + namespace + '.' + name + " takes " + arguments + " arguments");
                }
            }
        }
        openBraces.forEach(line -> errors.add("line " + line + ": '{' is never closed"));
        if (procedures.isEmpty()) {
            errors.add("line " + lines.length + ": no procedure found");
        }
        if (!errors.isEmpty()) {
            return new CodeCompilationResult(null, List.of(), errors);
        }
        try {
            Files.write(Paths.get(options.getMetaDataOutputFile()),
                    ("{\"procedureName\":\"" + procedures.get(0) + "\"}").getBytes(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String javaCode = "package " + options.getJavaPackage() + ";\n\n"
                + "// compiled with " + options.getOptions() + "\n"
                + "public class " + className + " extends oracle.pgx.runtime.App {\n}\n";
        return new CodeCompilationResult(javaCode, List.of(), List.of());
    }

    /**
     * Counts the arguments of the call whose '(' ends just before start, within the line.
     */
    private static int countArguments(String line, int start) {
        int depth = 1;
        int commas = 0;
        boolean empty = true;
        for (int i = start; i < line.length() && depth > 0; i++) {
            char c = line.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 1) {
                commas++;
            }
            empty &= depth == 0 || Character.isWhitespace(c);
        }
        return empty ? 0 : commas + 1;
    }

    @Override
    public void close() {
        closed = true;
    }
}
