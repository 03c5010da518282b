package via;

/**
 * Not in this build yet: reports that its type is not supported.
 */
public class PythonVulnerabilitiesAnalysis extends ErrorReporter {

    public PythonVulnerabilitiesAnalysis(AnalysisConfig config) {
        super(config);
    }
}
