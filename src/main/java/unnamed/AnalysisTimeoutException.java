package unnamed;

/**
 * A vulnerable element that the analysis cannot find where its library should hold it.
 */
public class AnalysisTimeoutException extends Exception {

    public AnalysisTimeoutException(String message) {
        super(message);
    }
}
