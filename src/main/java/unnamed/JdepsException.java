package unnamed;

/**
 * A failure of jdeps or of loading the classes of an analysis scope.
 */
public class JdepsException extends RuntimeException {

    public JdepsException(String message) {
        // Carries only a message; use the other constructor when an underlying failure should stay
        // attached.
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure's stack trace stays with this exception.
     */
    public JdepsException(String message, Throwable cause) {
        super(message, cause);
    }
}
