/*
 * Records syntax errors on the owning SourceParser instead of printing them; each report sets
 * failed and replaces lastError, so only the latest exception is kept.
 */
package unnamed;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

final class ParseErrorListener extends BaseErrorListener {

    private SourceParser owner;

    ParseErrorListener(SourceParser owner) {
        this.owner = owner;
    }

    @Override
    public final void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        owner.failed = true;
        owner.lastError = e;
    }
}
