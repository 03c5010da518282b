package via;

/**
 * Not in this build yet: reports that its type is not supported.
 */
public class JavaScriptFrontendAnalysis extends ErrorReporter {

    public JavaScriptFrontendAnalysis(AnalysisConfig config) {
        super(config);
    }
}
