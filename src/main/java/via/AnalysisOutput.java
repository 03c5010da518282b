package via;

import java.util.Map;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The vulnerable elements an analysis was given, the elements it analysed with their traces, and
 * the status of each vulnerability.
 */
public class AnalysisOutput {

    public final AnalysisVulnerabilityElements elements;
    public final GlobalVulnerabilityAnalysisResult result;
    public final Map<String, Map<String, Status>> statuses;

    /**
     * The fields are stored as given. ErrorReporter passes empty ones here, so a run that found
     * nothing still yields non-null parts.
     */
    public AnalysisOutput(AnalysisVulnerabilityElements elements, GlobalVulnerabilityAnalysisResult result, Map<String, Map<String, Status>> statuses) {
        this.elements = elements;
        this.result = result;
        this.statuses = statuses;
    }
}
