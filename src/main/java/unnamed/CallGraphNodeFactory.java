package unnamed;

import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Parses JavaScript files with Rhino; the errors of a file are recorded under the parsing thread
 * in TraceRegistry.parseErrors.
 */
public final class CallGraphNodeFactory {
    @SneakyThrows
    public static AstRoot parseJavaScript(String packageJsPath){

        // shebang lines are turned into comments so the parser accepts them
        String script = String.join(System.lineSeparator(),
                AnalysisUtils.readLines(Paths.get(packageJsPath)).stream().map(line-> line.startsWith("#!")? "//"+line:line).collect(Collectors.toList()));
        ErrorCollector errorCollector = new ErrorCollector();
        CompilerEnvirons compilerEnv = new CompilerEnvirons();

        // Parse errors go to the collector instead of being thrown, and IDE mode lets parsing
        // continue past errors.
        compilerEnv.setErrorReporter(errorCollector);
        // Reserved words are accepted as identifiers so scripts using them as property names still
        // parse.
        compilerEnv.setReservedKeywordAsIdentifier(true);
        compilerEnv.setIdeMode(true);
        Parser compilerParser = new Parser(compilerEnv, compilerEnv.getErrorReporter());
        int baseLineno = 1;
        AstRoot root = compilerParser.parse(script, packageJsPath, baseLineno);
        if (!errorCollector.messages.isEmpty()) {
            TraceRegistry.parseErrors.computeIfAbsent(Thread.currentThread().getName(), k -> new ConcurrentHashMap<>()).put(packageJsPath, errorCollector.messages);
        }
        return root;
    }
}
