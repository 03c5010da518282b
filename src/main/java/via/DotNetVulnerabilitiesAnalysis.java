package via;

import java.io.File;

import unnamed.DotNetDependencyAnalyzer;
import unnamed.LanguageAnalysisConfig;

/**
 * The analysis of a .NET application (an assembly, .dll or .exe) and the assemblies of its
 * dependencies.
 */
public class DotNetVulnerabilitiesAnalysis extends AnalyzerAnalysis {

    public DotNetVulnerabilitiesAnalysis(AnalysisConfig config) {
        super(config, LanguageAnalysisConfig.DOTNET);
        // The analyzer is set after super because the base constructor builds the two configs it
        // takes.
        analyzer = new DotNetDependencyAnalyzer(languageConfig, analyzerConfig);
    }

    @Override
    protected boolean accepts(File file) {
        // The cast holds because the constructor above always sets a DotNetDependencyAnalyzer.
        return ((DotNetDependencyAnalyzer) analyzer).isArchive(file);
    }
}
