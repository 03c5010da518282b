package via;

import java.io.File;

import unnamed.JavaArchiveAnalyzer;
import unnamed.LanguageAnalysisConfig;

/**
 * The analysis of a Java application (a folder of classes, or a jar, war or ear) and its jars.
 */
public class JavaVulnerabilitiesAnalysis extends AnalyzerAnalysis {

    public JavaVulnerabilitiesAnalysis(AnalysisConfig config) {
        super(config, LanguageAnalysisConfig.JAVA);
        // The analyzer is set after super because the base constructor builds the configs it
        // takes.
        analyzer = new JavaArchiveAnalyzer(languageConfig, analyzerConfig);
    }

    @Override
    protected boolean accepts(File file) {
        // The cast holds because the constructor above always sets a JavaArchiveAnalyzer.
        return ((JavaArchiveAnalyzer) analyzer).isScannable(file);
    }
}
