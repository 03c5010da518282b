/*
 * Records Rhino error reports as formatted strings in a set, so an identical report is kept once,
 * and ignores warnings.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

final class ErrorCollector
implements ErrorReporter {
    Set<String> messages = new HashSet<String>();

    ErrorCollector() {
    }

    @Override
    public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
    }

    @Override
    public final void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // Formatted as message: source@line: line text, for example syntax error: a.js@3: var x =,
        // with the column offset dropped.
        messages.add((String)(message + ": " + sourceName + "@" + line + ": " + lineSource));
    }

    @Override
    public final EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        this.error(message, sourceName, line, lineSource, lineOffset);
        // Rhino throws the exception returned; the error is recorded as well.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }
}
