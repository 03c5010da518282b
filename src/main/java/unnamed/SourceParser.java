/*
 * Parses one file into a RootContext with SourceLexer and SourceGrammarParser. Syntax errors reach
 * the failed and lastError fields through ParseErrorListener, and parse resets these first, so
 * each call reports only its own errors. That state lives on the instance, so concurrent parses on
 * one instance would mix it. A failed parse throws a RuntimeException carrying the whole file text
 * and the last recognition error.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;

public final class SourceParser {

    /**
     * Package-private so ParseErrorListener can set them during parser.root().
     */
    boolean failed;
    RecognitionException lastError;

    public final RootContext parse(String inputFile) {

        SourceLexer lexer = new SourceLexer(openCharStream(inputFile));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        SourceGrammarParser parser = new SourceGrammarParser(tokens);
        parser.removeErrorListeners(); // remove ConsoleErrorListener
        parser.addErrorListener(new ParseErrorListener(this));
        failed = false;
        lastError = null;

        RootContext tree = parser.root();

        // Checked only once the whole parse has returned, after the parser's error recovery has
        // run.
        if (failed) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(inputFile));
                throw new RuntimeException("ANTLR failed for : \n" + String.join("\n", lines), lastError);
            }
            catch (IOException e) {
                // If the file cannot be reread, the message falls back to its path.
                throw new RuntimeException("ANTLR couldn't parse file: " + inputFile, lastError);
            }
        }

        return tree;
    }

    private static CharStream openCharStream(String inputFile) {
        try {
            return CharStreams.fromFileName(inputFile);
        } catch (IOException e) {
            // Read failures surface unchecked, so parse declares no checked exception.
            throw new RuntimeException("Failed while reading file for parsing");
        }
    }


}
