package via;

/**
 * An analysis type that no analysis takes.
 */
public class AnalysisTypeException extends Exception {

    /**
     * The exception is checked, so callers of a method that throws it must catch or declare it.
     */
    public AnalysisTypeException(String message) {
        super(message);
    }
}
