package unnamed;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import com.ibm.wala.ipa.cha.IClassHierarchy;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * The scope files of a Java analysis (the manifest is the full scope file, in the scope folder)
 * and the vulnerabilities, by library sha1, whose elements the scanned libraries hold.
 */
public final class ScopeFileContext {

    public final String manifestName;
    public final String scopeDir;
    /**
     * Libraries kept per sha1, in first-seen order; adding the same library twice keeps one.
     */
    public final Map<String, Collection<AnalysisLibVulnerableElement>> entryMap = new LinkedHashMap<>();
    private final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses;

    public ScopeFileContext(String scopeFile, String outputDir, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses,
                            Map<String, String> scanOptions) {
        this.manifestName = scopeFile;
        this.scopeDir = outputDir;
        this.statuses = statuses;
        // Creates the output folder, with any missing parents, as soon as the context is made.
        new File(outputDir).mkdirs();
    }

    /**
     * Keeps each vulnerability with an element whose class is in the class hierarchy; the others
     * fail.
     */
    public void populate(IClassHierarchy classHierarchy, AnalysisVulnerabilityElements elements) {
        elements.getSha1ToElements().forEach((sha1, libraries) -> libraries.forEach(library -> {
            // One element whose class the hierarchy holds is enough to keep the library. A library
            // with no elements is never found, so it fails.
            boolean found = library.getElements().stream().map(e -> ElementMapper.classOf(e.getElement())).anyMatch(className ->
                    classHierarchy.lookupClass(CallGraphBuilder.applicationType(className)) != null);
            if (found) {
                entryMap.computeIfAbsent(sha1, k -> new LinkedHashSet<>()).add(library);
            } else {
                LoggerQueueSingleton.getInstance().log("No class of the elements of " + library.getVulnerability() + " in the libraries of " + sha1);
                // The failure is written into the shared status map, by sha1 and vulnerability.
                VulnerabilityReporter.putStatus(sha1, VulnerabilityAnalysisResult.Status.FAILURE, library.getVulnerability(), statuses);
            }
        }));
    }
}
