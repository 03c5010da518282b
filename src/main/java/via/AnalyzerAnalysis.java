/*
 * The calls must come in order: a subclass constructor sets the analyzer after super, then
 * checkFile must accept an application before prioritize or runAnalysis runs. The application path
 * is the state kept between these calls. runAnalysis is prioritize followed by buildResult and
 * describe, so both entries do the same analysis.
 */
package via;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import unnamed.BaseVulnerabilityAnalysis;
import unnamed.ClassNameSet;
import unnamed.LanguageAnalysisConfig;
import unnamed.Pair;

import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * An analysis through a language's analyzer: checkFile takes the application that it accepts;
 * the analysis asks the sender for the dependencies' vulnerable elements and gives them, with the
 * application, to the analyzer.
 */
abstract class AnalyzerAnalysis implements VulnerabilitiesAnalysis {

    protected final LanguageAnalysisConfig languageConfig;
    protected final unnamed.AnalysisConfig analyzerConfig;
    /**
     * Left unset here, it must be assigned by the subclass constructor, because prioritize calls
     * it directly.
     */
    protected BaseVulnerabilityAnalysis analyzer;
    /**
     * It stays null until checkFile accepts a file, and a later accepted file replaces it.
     */
    private String appPath;

    protected AnalyzerAnalysis(AnalysisConfig config, String language) {
        languageConfig = new LanguageAnalysisConfig(language, config.level);
        // The settings take the same overrides map as the config, not a new one.
        languageConfig.settings = config.overrides;
        analyzerConfig = new unnamed.AnalysisConfig(config);
    }

    /**
     * Whether the analyzer takes the file (or folder) as an application.
     */
    protected abstract boolean accepts(File file);

    @Override
    public final boolean checkFile(File filePath) {
        // A rejected file leaves appPath as it was, so a path accepted earlier still counts.
        if (accepts(filePath)) {
            appPath = filePath.getPath();
            return true;
        }
        return false;
    }

    @Override
    public final Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths) {
        // Only the described lines of the result are returned; the EuaResult from prioritize is
        // not kept.
        return buildResult(prioritize(serverSender, dependencyInfos, ignoredPaths).output).describe();
    }

    @Override
    public final EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths) {
        // Without an accepted application there is nothing to analyse, so the call fails at once.
        if (appPath == null) {
            throw new IllegalStateException("No application: checkFile accepted none");
        }
        AnalysisVulnerabilityElements elements = serverSender.send(dependencyInfos, true);
        // The analyzer learns the elements before the analysis runs; the dependencies go to it as
        // a new list.
        analyzer.reportElements(elements);
        analyzer.copiedDependencies = Utils.deepCopy(new ArrayList<>(dependencyInfos));
        // first is the global vulnerability result, and second holds the statuses keyed by two
        // string levels; dependencyInfos is passed twice.
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> found =
                analyzer.analyzeVulnerabilities(dependencyInfos, appPath, elements, new ClassNameSet(), dependencyInfos);
        // The elements, the result and the statuses are kept together so that buildResult can
        // rebuild the global result from them.
        return new EuaResult(new AnalysisOutput(elements, found.first, found.second));
    }

    @Override
    public final GlobalAnalysisResult buildResult(AnalysisOutput analysisOutput) {
        return new GlobalAnalysisResult(analysisOutput.elements, analysisOutput.result, analysisOutput.statuses);
    }

    @Override
    public final boolean isEnabled() {
        // Analyses built on an analyzer are always enabled; whether they run depends on checkFile.
        return true;
    }
}
