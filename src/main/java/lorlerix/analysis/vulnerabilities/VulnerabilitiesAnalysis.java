/*
 * Defines the contract that each language-specific vulnerability analysis fulfils, plus a factory
 * that picks the implementation from a language name and an analysis level. Callers go through
 * getAnalysis, which fixes or converts the level; createAnalysis then wraps both in an
 * AnalysisConfig and switches on its type. The returned object runs or prioritizes the analysis,
 * checks files, reports whether it is enabled and builds a result from analysis output.
 */
package lorlerix.analysis.vulnerabilities;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import via.AnalysisConfig;
import via.AnalysisLevel;
import via.AnalysisOutput;
import via.AnalysisTypeException;
import via.DotGraphException;
import via.DotNetVulnerabilitiesAnalysis;
import via.ErrorReporter;
import via.JavaScriptFrontendAnalysis;
import via.JavaVulnerabilitiesAnalysis;
import via.PythonVulnerabilitiesAnalysis;

import lorlerix.analysis.server.ServerSender;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public interface VulnerabilitiesAnalysis {
    /**
     * Interface fields are implicitly public static final; the one-argument getAnalysis uses this
     * one.
     */
    AnalysisLevel defaultLevel = AnalysisLevel.RoughAnalysis;

    static VulnerabilitiesAnalysis createAnalysis(String analysisType, AnalysisLevel level) throws IOException, DotGraphException, AnalysisTypeException {
        AnalysisConfig config = new AnalysisConfig(analysisType, level, null);
        VulnerabilitiesAnalysis res;
        // Switches on config.type as AnalysisConfig holds it, not on the raw argument; any
        // unmatched value ends in AnalysisTypeException.
        switch(config.type) {
        case "java":
            res = new JavaVulnerabilitiesAnalysis(config);
            break;
        case "javascript":
            // For javascript only the JS_FRONTEND level builds a real analysis; any other level
            // gets an ErrorReporter in its place.
            if(config.level.equals(AnalysisLevel.JS_FRONTEND))
            {
                res = new JavaScriptFrontendAnalysis(config);
            }else{
                res = new ErrorReporter(config);
            }
            break;
        case "python":
            
            	res = new PythonVulnerabilitiesAnalysis(config);
            
            break;
        case "dotnet":
            res = new DotNetVulnerabilitiesAnalysis(config);
            break;
        default:
            String requiredTypes[] = {"java", "javascript", "python", "dotnet", "c", "c_symbol"};
            throw new AnalysisTypeException("analysis type must be one of " + StringUtils.join(requiredTypes, ", "));
        }

        return res;
    }


    static VulnerabilitiesAnalysis getAnalysis(String analysisType) throws IOException, DotGraphException, AnalysisTypeException {
        // Uses defaultLevel, which is RoughAnalysis.
        return createAnalysis(analysisType, defaultLevel);
    }

    static VulnerabilitiesAnalysis getAnalysis(String analysisType, int level) throws IOException, DotGraphException, AnalysisTypeException {
        // AnalysisLevel.fromId turns the integer into a level before the same factory runs.
        return createAnalysis(analysisType, AnalysisLevel.fromId(level));
    }

    Collection<String> runAnalysis(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths);
    EuaResult prioritize(ServerSender<AnalysisVulnerabilityElements> serverSender, Collection<DependencyInfo> dependencyInfos, Map<String, String> ignoredPaths);
    boolean checkFile(File filePath);
    GlobalAnalysisResult buildResult(AnalysisOutput analysisOutput);
    boolean isEnabled();
}
