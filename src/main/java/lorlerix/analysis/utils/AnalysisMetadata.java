package lorlerix.analysis.utils;

/**
 * What is known of how an analysis ran: the precise algorithm of its call graphs.
 */
public class AnalysisMetadata {

    private PreciseAlgorithm preciseAlgorithm = PreciseAlgorithm.UNKNOWN;

    public void setPreciseAlgorithm(PreciseAlgorithm preciseAlgorithm) {
        this.preciseAlgorithm = preciseAlgorithm;
    }
}
