package unnamed;

/**
 * A JavaScript call graph that could not be built, with its reason.
 */
public class CallGraphException extends Exception {

    /**
     * The exception is checked, so callers of build must handle a cancelled call graph.
     */
    public CallGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
