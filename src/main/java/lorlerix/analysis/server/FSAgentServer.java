/*
 * send passes dependencies to sendCheckVulnerabilities, which puts them on a JSON copy of this
 * server's project and checks them in concurrent batches of 50. It then logs and optionally dumps
 * the raw result and converts it with getResult. Conversion first copies each reported sha1's
 * vulnerabilities onto the sha1, or additional sha1, of every dependency grouped under it.
 * Additional-sha1 keys go into a static set, cleared on each conversion, that
 * markIfByAdditionalSha1 reads later in the same pass. sendDependencies and
 * getOfflineUpdateRequest instead send or build an inventory update for a two-project list.
 */
package lorlerix.analysis.server;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;

import unnamed.CveMapping;
import unnamed.JsonCloneExclusionStrategy;
import unnamed.StringKey;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Sends dependency sets to the LorleRix service, either as an inventory update or as a batched
 * vulnerability check, and turns the check result into per-sha1 analysis elements.
 */
public class FSAgentServer extends VulnerabilitiesChecker {
    /**
     * Matched case-insensitively against a failed batch's cause message, so that case raises
     * OrganizationEUANotEnabledException instead of a generic error.
     */
    public static final String EUA_NOT_ENABLED_EXCEPTION_MESSAGE = "Server error: VIA is not Enabled in this Organization";
    /**
     * Joined with the base address and the project id to form the project address printed after an
     * inventory update.
     */
    public static final String PROJECT_URL_PREFIX = "/Wss/WSS.html#!project;id=";
    private static final String APP_URL = "https://saas.whitesourcesoftware.com";

    private AgentProjectInfo agentProjectInfo;
    private LorlerixService lorlerixService;
    private String apiKey;
    private String userKey;
    /**
     * Path for a pretty-printed JSON copy of each check result. Null, the default, skips the dump.
     */
    private String dumpFile;
    /**
     * Static, so it is shared by all instances and threads. addSha1OfAdditionalSha1 clears and
     * refills it on every getResult call.
     */
    private static Set<String> dependencySha1AddedVulByAdditionalSha1 = new HashSet<>();

    public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey) {

        this.agentProjectInfo = agentProjectInfo;
        this.lorlerixService = lorlerixService;
        this.apiKey = apiKey;

    }

    /**
     * The three-argument constructor leaves userKey null, and that null is passed on to every
     * batch call.
     */
    public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey, String userKey) {

        this(agentProjectInfo, lorlerixService, apiKey);
        this.userKey = userKey;
    }

    /**
     * Upper bound on the dependencies sent in one service call by getCheckVulnerabilitiesResult.
     */
    private static final int MAX_DEPS_PER_BATCH = 50;


    /**
     * Returns only the sha1 keys for which at least one element was built. A key whose dependency
     * group is missing or empty produces nothing.
     */
    public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> dependencies, CheckVulnerabilitiesResult checkVulnerabilitiesResult, Utils utils) {
        Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities = checkVulnerabilitiesResult.getSha1ToVulnerabilitiesMap();
        // handling dependecy without sha1
        Map<String, List<DependencyInfo>> sha1ToDependecies = utils.groupBySha1(dependencies);

        // return pointer to add invisible vul originating from dependecy without sha1
        sha1ToVulnerabilities = addSha1OfAdditionalSha1(sha1ToVulnerabilities, sha1ToDependecies);

        AnalysisVulnerabilityElements analysisVulnerabilityElements = new AnalysisVulnerabilityElements();

        // The keys come from a HashMap, so their order is unspecified.
        for (String sha1 : sha1ToVulnerabilities.keySet()) {
            Collection<VulnerabilityInfo> vulnerabilityInfos = sha1ToVulnerabilities.get(sha1);
            Collection<AnalysisLibVulnerableElement> analysisLibVulnerableElements = new HashSet<>();

            for (VulnerabilityInfo vul : vulnerabilityInfos) {
                List<DependencyInfo> dependencyInfos = sha1ToDependecies.get(sha1);

                DependencyInfo dependencyInfo;
                if ((dependencyInfos != null) && (dependencyInfos.size() > 0)) {
                    // Only the first dependency in the group describes the element, even when
                    // several dependencies share the sha1.
                    dependencyInfo = dependencyInfos.iterator().next();
                    String lib_artifactId = dependencyInfo.getArtifactId();
                    String lib_version = dependencyInfo.getVersion();
                    String lib_additionalSha1 = dependencyInfo.getAdditionalSha1();

                    AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement(sha1, lib_artifactId, lib_version, lib_additionalSha1);

// WhiteListServices
                    addToWhitelistIfMetapackage(dependencyInfo, vul.getName());

                    element.setVulnerabilityAndCheckAllowList(vul.getName());

                    Collection<VulnerableElement> elementCollection = new LinkedList<>();
                    Collection<VulnerableEntity> vulEntities = vul.getVulnerableEntities();
                    // Located entities are preferred. Otherwise each plain element name from the
                    // vulnerability becomes an entity with -1 for both numeric fields.
                    if (vulEntities.size() > 0) {
                        elementCollection = getNewElements(vulEntities);
                        element.setElements(elementCollection);
                        analysisLibVulnerableElements.add(element);

                    } else {

                        for (String s : vul.getElements()) {
                            VulnerableElement vulElement = new VulnerableElement(new VulnerableEntity(s, -1, -1));
                            elementCollection.add(vulElement);
                            element.setElements(elementCollection);
                            analysisLibVulnerableElements.add(element);
                        }
                    }

                    element.setElements(elementCollection);
                    analysisLibVulnerableElements.add(element);
                    // The element carries the map key as its sha1, so the keys added from an
                    // additional sha1 are the ones that get marked.
                    markIfByAdditionalSha1(element);
                }

            }
            // A sha1 with no element is left out rather than mapped to an empty set.
            if (analysisLibVulnerableElements.size() > 0) {
                analysisVulnerabilityElements.getSha1ToElements().put(sha1, analysisLibVulnerableElements);
            }

        }
        return analysisVulnerabilityElements;
    }

    private static void addToWhitelistIfMetapackage(DependencyInfo dependencyInfo, String name) {

        if (isMetaPackage(dependencyInfo)) {

            LoggerQueueSingleton.getInstance().log("WL: metapackage sha1: " + dependencyInfo.getSha1() + " additional sha1: " + dependencyInfo.getAdditionalSha1() + " "+ name);
            CveMapping whitelist = AnalysisLibVulnerableElement.getWhitelist();
            StringKey key = new StringKey(dependencyInfo.getSha1());
            CVE cve = new CVE(name);
            whitelist.cvesByKey.putIfAbsent(key.value, new HashSet<>());
            whitelist.cvesByKey.get(key.value).add(cve);

        }
    }


    /**
     * Always returns false, so addToWhitelistIfMetapackage never writes to the whitelist.
     */
    private static boolean isMetaPackage(DependencyInfo dependencyInfo) {

        Map<String, String> dependencyModulesToPaths = dependencyInfo.getDependencyModulesToPaths();
        for (String path : dependencyModulesToPaths.values()) {

            // metapackage detection is disabled: the result of this check is ignored
            if (path.equals(META_PACKAGE_PATH)) {
            }
        }
        return false;
    }

    private static void markIfByAdditionalSha1(AnalysisLibVulnerableElement analysisLibVulnerableElement) {
        if (dependencySha1AddedVulByAdditionalSha1.contains(analysisLibVulnerableElement.getSha1())) {
            analysisLibVulnerableElement.setAddedByAdditionalSha1(true);
        }
    }

    /**
     * Builds a new map and leaves the input unchanged. For each reported sha1 that has a
     * dependency group, every dependency in the group adds the same vulnerabilities under its own
     * sha1, or under its additional sha1 when the sha1 is null. The reported key itself is always
     * kept. Example: key k grouped with one dependency whose sha1 is null and additional sha1 is x
     * gives {k: V, x: V} and puts x into the marked set.
     */
    private static Map<String, Collection<VulnerabilityInfo>> addSha1OfAdditionalSha1(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilities, Map<String, List<DependencyInfo>> sha1ToDependecies) {
        Map<String, Collection<VulnerabilityInfo>> newSha1ToVul = new HashMap<>();
        // Cleared first so that marks from an earlier conversion never carry into this one.
        dependencySha1AddedVulByAdditionalSha1.clear();
        for (String sha1 : sha1ToVulnerabilities.keySet()) {
            if (sha1ToDependecies.containsKey(sha1)) {
                for (DependencyInfo dependencyInfo : sha1ToDependecies.get(sha1)) {

                    // handling dependecy without sha1
                    String dependencyInfoSha1 = dependencyInfo.getSha1();
                    if (dependencyInfoSha1 == null) {
                        dependencyInfoSha1 = dependencyInfo.getAdditionalSha1();
                        LoggerQueueSingleton.getInstance().log("Vulnerability in library without sha1. additional sha1: " + dependencyInfo.getAdditionalSha1());
                        // Only a dependency without sha1 is marked, so markIfByAdditionalSha1
                        // leaves the elements of dependencies with a real sha1 unmarked.
                        dependencySha1AddedVulByAdditionalSha1.add(dependencyInfoSha1);
                    }
                    // HashSet values collapse vulnerabilities that VulnerabilityInfo's equality
                    // treats as equal, for example when several dependencies map to the same key.
                    newSha1ToVul.putIfAbsent(dependencyInfoSha1, new HashSet<>());
                    newSha1ToVul.get(dependencyInfoSha1).addAll(sha1ToVulnerabilities.get(sha1));
                }
            }
            newSha1ToVul.putIfAbsent(sha1, new HashSet<>());
            newSha1ToVul.get(sha1).addAll(sha1ToVulnerabilities.get(sha1));
        }
        return newSha1ToVul;
    }

    /**
     * Wraps each entity in its own element and keeps the input order.
     */
    private static Collection<VulnerableElement> getNewElements(Collection<VulnerableEntity> vulEntities) {
        Collection<VulnerableElement> elementCollection = new LinkedList<>();
        for (VulnerableEntity entity : vulEntities) {
            elementCollection.add(new VulnerableElement(entity));
        }
        return elementCollection;
    }


    /**
     * Copies the project by a Gson round trip that skips the fields the exclusion strategy
     * rejects. The dependencies are deep-copied separately with Utils.deepCopy and set on the copy
     * afterwards.
     */
    private static AgentProjectInfo jsonClone(final AgentProjectInfo projectInfo) {

        final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new JsonCloneExclusionStrategy()).create();

        final List<DependencyInfo> dependencies = Utils.deepCopy(projectInfo.getDependencies());
        final AgentProjectInfo agentProjectInfo = gson.fromJson(gson.toJson(projectInfo), projectInfo.getClass());
        agentProjectInfo.setDependencies(dependencies);
        return agentProjectInfo;
    }

    /**
     * Deep copy through Java serialization, so everything reachable from t must be serializable.
     */
    static <T extends Serializable> T clone(final T t) {
        return (T) SerializationUtils.clone(t);
    }

    @SneakyThrows
    public UpdateInventoryResult sendDependencies(List<DependencyInfo> dependencies, String agentType, String projectName) {
        List<AgentProjectInfo> projects = getAgentProjectInfos(dependencies, projectName);
        UpdateInventoryResult result = lorlerixService.update(apiKey, agentType, "1.0", projects);

        // Takes the first project id that the result's map yields. An empty map throws
        // NoSuchElementException, and with several projects the one printed depends on the map's
        // iteration order.
        Map.Entry<String, ?> p = result.getProjectNamesToIds().entrySet().iterator().next();
        String appUrl = APP_URL + PROJECT_URL_PREFIX + p.getValue();
        String message = "Project name: " + p.getKey() + " URL: " + appUrl;
        // The project line goes both to standard output and to the log queue.
        System.out.println(message);
        LoggerQueueSingleton.getInstance().log(message);
        return result;
    }

    /**
     * Returns two projects: a new one holding the given dependencies, with coordinates whose
     * artifact id is projectName, followed by this server's own project.
     */
    private List<AgentProjectInfo> getAgentProjectInfos(List<DependencyInfo> dependencies, String projectName) {

        List<AgentProjectInfo> result = new ArrayList<>();

        AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
        result.add(agentProjectInfo);
        agentProjectInfo.setDependencies(dependencies);
        // Empty group id, projectName as the artifact id and a fixed version of 1.0.
        Coordinates c = new Coordinates("", projectName, "1.0");
        agentProjectInfo.setCoordinates(c);


        // this.agentProjectInfo is the server's own project, which the local variable above
        // shadows. The status is set after the add, and it still applies because the list holds a
        // reference to that object.
        result.add(this.agentProjectInfo);
        agentProjectInfo.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);

        return result;
    }

    public UpdateInventoryRequest getOfflineUpdateRequest(List<DependencyInfo> dependencies, String agentType, String projectName) {
        List<AgentProjectInfo> projects = getAgentProjectInfos(dependencies, projectName);

        return lorlerixService.offlineUpdate(apiKey, agentType, "1.0", projects, null, null);
    }

    @Override
    public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencyInfos, boolean fullReport) {
        return sendCheckVulnerabilities(dependencyInfos, new Utils(), fullReport);
    }


    public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencies, Utils utils, boolean fullReport) {

        // The raw result is logged and dumped before conversion, so it is recorded even if
        // getResult throws.
        CheckVulnerabilitiesResult checkVulnerabilitiesResult = getCheckVulnerabilitiesResult(dependencies);
        logResults(checkVulnerabilitiesResult);
        return getResult(dependencies, checkVulnerabilitiesResult, utils);
    }





    @SneakyThrows
    private void logResults(CheckVulnerabilitiesResult checkVulnerabilitiesResult) {

        // The full result goes to its own log file named CHECK_VUL_RESULT_JSON and, via toString,
        // into the running log.
        LoggerQueueSingleton.getInstance().infoInNewFile( checkVulnerabilitiesResult ,CHECK_VUL_RESULT_JSON);
        LoggerQueueSingleton.getInstance().log("checkVulnerabilitiesResult  " + checkVulnerabilitiesResult);

        if (dumpFile != null) {

            // FileWriter overwrites the dump file on every check, so only the latest result
            // remains. An IOException escapes unchecked through SneakyThrows.
            try (Writer writer = new FileWriter(dumpFile)) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(checkVulnerabilitiesResult, writer);
            }
        }
    }

    private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult(Collection<DependencyInfo> dependencies) {

        // Each batch gets its service through cloneLorlerixService on this server's service.
        ConcurrentBatchVulnerabilitiesChecker checker = new ConcurrentBatchVulnerabilitiesChecker(new LorlerixServiceReflectionFactory(lorlerixService), apiKey, userKey);
        // Working on a JSON copy keeps this server's own project, which sendDependencies also
        // sends, from having its dependencies replaced.
        AgentProjectInfo agentProjectInfo = jsonClone(this.agentProjectInfo);
        // Copied into a new list so the project copy does not hold the caller's collection.
        agentProjectInfo.setDependencies(Lists.newArrayList(dependencies));


        return checker.check(agentProjectInfo, MAX_DEPS_PER_BATCH);
    }


    public void setDumpFileName(String dumpFileName) {
        this.dumpFile = dumpFileName;
    }


    /**
     * {0} is filled with the current time in milliseconds.
     */
    public static final String CHECK_VUL_REQUEST_JSON = "app_request_{0}.json";
    public static final String CHECK_VUL_RESULT_JSON = "app_full.json";
    /**
     * The path value that isMetaPackage compares against.
     */
    public static final String META_PACKAGE_PATH = "_._";

    /**
     * Runs on executor threads, once per batch, just before that batch's service call.
     */
    static void printCheckVulRequestBatchToFile(List<DependencyInfo> deps) {
        List<String> sha1List = deps.stream().map(DependencyInfo::getSha1).collect(Collectors.toList());
        // Turning the time into a string first keeps MessageFormat from adding digit-grouping
        // separators to the file name.
        String timeStamp = (new Date().getTime()) + "";
        String jsonFileName = MessageFormat.format(CHECK_VUL_REQUEST_JSON, timeStamp);
        LoggerQueueSingleton.getInstance().infoInNewFile(sha1List, jsonFileName);
    }


}
