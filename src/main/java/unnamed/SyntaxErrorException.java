/*
 * parseCached throws it when the failed command's output contains SyntaxError, with the file path
 * as message.
 */
package unnamed;

public final class SyntaxErrorException extends ParseFailedException {

    public SyntaxErrorException(String message, Throwable e) {
        super(message, e);
    }
}
