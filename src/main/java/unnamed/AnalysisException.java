package unnamed;

/**
 * Ends a reachability analysis, or the analysis of one element, with its reason.
 */
public class AnalysisException extends RuntimeException {

    /**
     * Unchecked, so it can end an analysis from any depth without throws clauses.
     */
    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
