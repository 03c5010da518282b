package via;

/**
 * Not in this build yet: reports that its type is not supported.
 */
public class DotNetVulnerabilitiesAnalysis extends ErrorReporter {

    public DotNetVulnerabilitiesAnalysis(AnalysisConfig config) {
        super(config);
    }
}
