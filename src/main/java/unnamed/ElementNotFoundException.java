package unnamed;

/**
 * A vulnerable element that the analysis cannot find where its library should hold it.
 */
public class ElementNotFoundException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public ElementNotFoundException(String message) {
        super(message);
    }
}
