/*
 * It stands in for a type and level pair that no analysis takes, and it is never enabled. Every
 * entry logs the same error message, and none of them analyses anything.
 */
package via;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.server.ServerSender;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.vulnerabilities.EuaResult;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The analysis of a type at a level that no analysis supports: it analyses nothing and reports
 * that.
 */
public class ErrorReporter implements VulnerabilitiesAnalysis {

    private final String error;

    public ErrorReporter(AnalysisConfig config) {
        // The message is built once, for example type go at level RoughAnalysis gives "analysis
        // type go is not supported at level RoughAnalysis".
        this.error = "analysis type " + config.type + " is not supported at level " + config.level;
    }

    @Override
    public Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths) {
        // The message is logged on every call, so each run adds one error to the log.
        LoggerQueueSingleton.getInstance().error(error);
        // The message is the only line of the description.
        return Collections.singletonList(error);
    }

    @Override
    public EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths) {
        // Called for its logging; its list is dropped, and the output is empty elements, an empty
        // result and no statuses.
        runAnalysis(serverSender, dependencyInfos, ignoredPaths);
        return new EuaResult(new AnalysisOutput(new AnalysisVulnerabilityElements(), new GlobalVulnerabilityAnalysisResult(), new HashMap<>()));
    }

    @Override
    public boolean checkFile(File filePath) {
        // No file is ever accepted, since no analysis is supported.
        return false;
    }

    @Override
    public GlobalAnalysisResult buildResult(AnalysisOutput analysisOutput) {
        return new GlobalAnalysisResult(analysisOutput.elements, analysisOutput.result, analysisOutput.statuses);
    }

    @Override
    public boolean isEnabled() {
        // Disabled, so callers that check this flag skip the analysis.
        return false;
    }
}
