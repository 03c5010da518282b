package via;

/**
 * A DOT graph that an analysis needs and cannot have.
 */
public class DotGraphException extends Exception {

    /**
     * The message is passed to Exception unchanged.
     */
    public DotGraphException(String message) {
        super(message);
    }
}
