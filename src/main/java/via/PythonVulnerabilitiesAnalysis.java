package via;

import java.io.File;

import unnamed.LanguageAnalysisConfig;
import unnamed.PythonDependencyAnalyzer;

/**
 * The analysis of a Python application (its folder, or its requirements.txt or setup.py) and the
 * sources of its dependencies.
 */
public class PythonVulnerabilitiesAnalysis extends AnalyzerAnalysis {

    public PythonVulnerabilitiesAnalysis(AnalysisConfig config) {
        super(config, LanguageAnalysisConfig.PYTHON);
        // The analyzer is set after super because the base constructor builds the configs it
        // takes.
        analyzer = new PythonDependencyAnalyzer(languageConfig, analyzerConfig);
    }

    @Override
    protected boolean accepts(File file) {
        // The cast holds because the constructor above always sets a PythonDependencyAnalyzer.
        return ((PythonDependencyAnalyzer) analyzer).isScannable(file);
    }
}
