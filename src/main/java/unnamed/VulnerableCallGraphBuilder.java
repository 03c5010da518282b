/*
 * Builds the call graph of one vulnerable element for a JavaScript package under a time limit.
 * buildCallGraph runs buildCallGraphForTarget on a new pool thread and waits up to the configured
 * timeout; that method clears the thread's entries in static registries keyed by thread name,
 * calls buildCallGraphInner, then reads back left-out files to set hasMissingTargets.
 * buildCallGraphInner opens a session with the package.json as its entry file and builds the
 * graph. Errors caught in the inner build, and resource exhaustion, record the files in the
 * caller's pkgTargets map.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.ibm.wala.ipa.callgraph.CallGraph;
import lombok.SneakyThrows;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public  final  class VulnerableCallGraphBuilder {
    private final LanguageAnalysisConfig config;
    private final VulnerabilityReporter reporter;
    private final JsReachabilityAnalyzer analyzer;
    private final LoggerQueueSingleton logger;
    private CallGraphBuilder callGraphBuilder = new CallGraphBuilder();

    private Map<String, Set<String>> missingTargets = new HashMap<>();
    /**
     * Written on the pool thread when left-out files were recorded; reset at the start of each
     * build.
     */
    boolean hasMissingTargets;

    public VulnerableCallGraphBuilder(LanguageAnalysisConfig config, VulnerabilityReporter reporter, JsReachabilityAnalyzer analyzer) {
        this.config = config;
        this.reporter = reporter;
        this.analyzer = analyzer;
        this.logger = LoggerQueueSingleton.getInstance();
    }


    @SneakyThrows
    private CallGraph buildCallGraphForTarget(String cliPath, final File packageJson, boolean dependOnApiUsage, final Set<File> sourceFilesAndModules, final AnalysisLibVulnerableElement vulnerableElement, final int stackDepth, final Map<File, Set<File>> pkgTargets) {

        {
            try {
                {
                    // Left-out files and missing-target flags are static and keyed by thread name, so
                    // this thread's entries are cleared before each build.
                    TraceRegistry.leftOutFiles.remove(Thread.currentThread().getName());
                    MissingTargetFlags.setFlag(Thread.currentThread().getName(), false);
                    MissingTargetFlags.setFlag(Thread.currentThread().getName(), false);
                    MissingTargetFlags.entries.remove(Thread.currentThread().getName());
                    CallGraph callGraph = null;

                    hasMissingTargets = false;
                    try {
                        // Build failures are swallowed here, and the left-out files below are what
                        // marks them as missing targets.
                        callGraph = buildCallGraphInner(cliPath, packageJson, sourceFilesAndModules, dependOnApiUsage, vulnerableElement, stackDepth, pkgTargets);
                    } catch (Exception e) {
                        // ignored; missing targets are checked below
                    }

                    // Any left-out files recorded for this thread are merged under the package.json's
                    // canonical path, and the result is flagged as having missing targets.
                    if (TraceRegistry.leftOutFiles.containsKey(Thread.currentThread().getName()) && TraceRegistry.leftOutFiles.get(Thread.currentThread().getName()).keySet().size() > 0) {
                        Set<String> values = new HashSet<>();
                        Map<String, Set<String>> leftOut = TraceRegistry.leftOutFiles.get(Thread.currentThread().getName());
                        if (leftOut != null)
                            leftOut.values().forEach(values::addAll);
                        else
                            values.add("missing targets");
                        if (!TraceRegistry.leftOutFiles.containsKey(Thread.currentThread().getName()))
                            TraceRegistry.leftOutFiles.put(Thread.currentThread().getName(), new HashMap<>());
                        TraceRegistry.leftOutFiles.get(Thread.currentThread().getName()).put(packageJson.getCanonicalPath(), values);
                        hasMissingTargets = true;
                    }

                    // A null graph means the build failed.
                    return callGraph;
                }
            } catch (Exception e) {
                // Exceptions reaching here come from steps outside the inner build, such as
                // resolving the canonical path; they are logged and rethrown, reaching
                // buildCallGraph as an ExecutionException.
                String[] messages = {"       can not build call graph for:" + packageJson,
                        "CVE:" + new Gson().toJson(vulnerableElement.getVulnerability()) + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause()};
                logger.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), messages));
                throw e;
            }
        }
    }

    /**
     * Returns the graph, or null on timeout, interruption or failure; only a failure that
     * JsReachabilityAnalyzer.isResourceExhausted accepts is rethrown.
     */
    @SneakyThrows
    final CallGraph buildCallGraph(String cliPath, GlobalVulnerabilityAnalysisResult globalVulnerabilityAnalysisResult, AnalysisLibVulnerableElement vulnerableElement, int euaDepth, Set<File> sourceFilesAndModules, File packageJson, Map<File, Set<File>> pkgTargets) {
        hasMissingTargets = false;
        // The set given to the build holds the source files and modules plus the package.json.
        Set<File> groundTruthFiles = Sets.newHashSet(sourceFilesAndModules);
        groundTruthFiles.add(packageJson);
        CallGraph callGraph = null;
        // Runs in a new pool so the build can be abandoned after the configured timeout, given in
        // milliseconds; the pool is shut down when the call ends, which interrupts a timed-out build.
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            // Read before submission; when true the inner build also writes a dot file.
            boolean dependOnApiUsage = config.analysisDone;
            // get blocks for getEuaTimeout milliseconds, e.g. 60000 waits one minute; the task's
            // own exceptions arrive wrapped in ExecutionException.
            callGraph = pool.submit(() -> {
                return buildCallGraphForTarget(cliPath, packageJson, dependOnApiUsage, groundTruthFiles, vulnerableElement, euaDepth, pkgTargets);
            }).get(config.getEuaTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            logger.log(MessageCode.EUA110 + ":        can not build call graph for:" + new Gson().toJson(vulnerableElement) + " main:" + packageJson + " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause());
            // A failed or timed-out build is still reported, with an empty graph string.
            VulnerabilityReporter.appendCallGraph(globalVulnerabilityAnalysisResult, vulnerableElement, "", analyzer);
            if (JsReachabilityAnalyzer.isResourceExhausted(e)) {
                pkgTargets.putIfAbsent(packageJson, new HashSet<>());
                // These files exclude the package.json, while the inner build records the set that
                // includes it.
                pkgTargets.get(packageJson).addAll(sourceFilesAndModules);
                throw e;
            }

        } finally {
            pool.shutdownNow();
        }

        return callGraph;
    }


    /**
     * main is the package.json, used as the session's single entry file.
     */
    private CallGraph buildCallGraphInner(String cliPath, File main, Set<File> sourceFilesAndModules, boolean dependsOnApiUsage, AnalysisLibVulnerableElement vulnerableElement, int euaDepth, Map<File, Set<File>> pkgTargets) {
        File dir = new File(cliPath);

        logger.log("      CG main file: " + main);
        logger.safeLogInfo(sourceFilesAndModules, "      CG sourcefilesAndModules: ");

        // A file given as cliPath stands for its folder, which becomes the session root.
        if (dir.isFile())
            dir = dir.getParentFile();


        CallGraph cg = null;
        try {

            DirectoryPreparer.prepare(new File(config.outputDir));
            CallGraphSession session = DirectoryPreparer.open(dir, Collections.singleton(main), sourceFilesAndModules);
            logger.log("      try to build CG");
            cg = session.build(session.getEntryPoints(), true);
            if (dependsOnApiUsage) {
                logger.log("      : CG done");

                // The name joins call_graph, main's name, the vulnerability's string form and
                // .dot, then _ and the depth, so depth 3 ends in .dot_3.
                String prefix = config.outputDir + File.separator + "call_graph" + main.getName() + vulnerableElement.getVulnerability() + ".dot";
                CallGraphBuilder.writeDotGraph(cg, prefix + "_" + euaDepth);
            }

        } catch (RuntimeException | CallGraphException e) {
            // Logged, the entry file's targets recorded in pkgTargets, and a null graph returned.
            JsReachabilityAnalyzer.logCallGraphError(e.getMessage());
            pkgTargets.putIfAbsent(main, new HashSet<>());
            pkgTargets.get(main).addAll(sourceFilesAndModules);
        }

        return cg;
    }


}
