/*
 * Unchecked parse failure that keeps the underlying cause; SyntaxErrorException extends it.
 */
package unnamed;

public class ParseFailedException extends RuntimeException {

    public ParseFailedException(String message, Throwable e) {
        super(message, e);
    }
}
