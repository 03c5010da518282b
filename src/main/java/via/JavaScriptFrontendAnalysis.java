package via;

import java.io.File;

import unnamed.JsReachabilityAnalyzer;
import unnamed.LanguageAnalysisConfig;

/**
 * The analysis of a JavaScript application (its folder, with its package.json and node_modules):
 * the calls from its files to the vulnerable functions of its packages.
 */
public class JavaScriptFrontendAnalysis extends AnalyzerAnalysis {

    public JavaScriptFrontendAnalysis(AnalysisConfig config) {
        super(config, LanguageAnalysisConfig.JAVASCRIPT);
        // The analyzer is set after super because the base constructor builds the configs it
        // takes.
        analyzer = new JsReachabilityAnalyzer(languageConfig, analyzerConfig);
    }

    @Override
    protected boolean accepts(File file) {
        // No cast is needed here because isManifestFile is called on the base analyzer type.
        return analyzer.isManifestFile(file);
    }
}
