/*
 * Decides, for JavaScript projects described by package.json, whether application code can reach
 * the vulnerable elements of its dependencies, and records call traces or, failing that, a rough
 * call-graph entry per library. analyzeVulnerabilities rewrites dependency paths to the topmost
 * identical package, builds for each vulnerable library the dependency chains leading to it, and
 * passes each library to analyzeElementTraces. That method collects the files linked to a chain on
 * a worker thread, builds a call graph from each application main file, and searches it on another
 * worker under a timeout for paths to every vulnerable element; addTraces turns those paths into
 * code invocations. The traceSkipped and timedOut flags and the static registries are reset per
 * library and read after its searches. Workers synchronize on the result, so a timed-out search
 * adds nothing more.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.tree.CAstSourcePositionMap.Position;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.impl.ExplicitCallGraph;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.types.MethodReference;
import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jgrapht.io.ImportException;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import via.AnalysisLevel;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class JsReachabilityAnalyzer extends BaseVulnerabilityAnalysis {
    private static final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Builds one call graph per main file; after each build its hasMissingTargets flag is copied
     * into traceSkipped.
     */
    private final VulnerableCallGraphBuilder traceBuilder;
    /**
     * Finds, in collectVulnerableFiles, the app files linked to the vulnerable element files.
     */
    private final DependencyGraphAnalyzer fileResolver;
    /**
     * File names whose parse errors were already logged; kept across libraries so each is reported
     * once per analyzer.
     */
    private final Set<String> unparseableFiles;
    /**
     * Set in analyzeVulnerabilities to appPath as given, which may be a file rather than its
     * directory; markRoughTrace and resolveMainFile use it to tell app files from node_modules
     * files.
     */
    private File appDir;
    /**
     * Set once resolveElementFile cannot find an element's file, and not cleared by this class;
     * while set, analyzeElementTraces no longer logs per-dependency call-graph errors.
     */
    private boolean elementFileMissing;
    /**
     * True when some chain of the current library could not be searched in full; reset at the
     * start of each library.
     */
    private boolean traceSkipped;
    /**
     * True when file collection timed out or parse errors were recorded for the current library;
     * besides triggering the rough call-graph entry, it marks the library FAILURE.
     */
    private boolean timedOut;

    static {
        // Runs once when the class loads, before any instance exists, so the shared static
        // resolver is in place for every analysis.
        AnalyzerConfig.fallbackResolver = new ParentFallbackResolver();
    }

    public JsReachabilityAnalyzer(LanguageAnalysisConfig config, AnalysisConfig analysisConfig) {
        super(config, analysisConfig);
        getVulnerableElementStatuses();
        traceBuilder = new VulnerableCallGraphBuilder(this.config, scanMetrics, this);
        fileResolver = new DependencyGraphAnalyzer();
        unparseableFiles = new HashSet<>();
    }

    /**
     * Treats a timeout, or any exception whose cause prints as an OutOfMemoryError, as resource
     * exhaustion. analyzeElementTraces then remembers the chain's files under the current main so
     * that similar chains are skipped; its outer catch repeats the same test inline.
     */
    static boolean isResourceExhausted(Exception e) {
        return e instanceof TimeoutException || (e.getCause() != null && e.getCause().toString().contains("OutOfMemoryError"));
    }


    /**
     * Prefixes the message and logs it under code EUA120; joining a single string returns it
     * unchanged.
     */
    static void logCallGraphError(String s) {

        s = ": can not build CallGraph error:" + s;
        s = String.join(System.lineSeparator(), s);
        LoggerQueueSingleton.getInstance().log(MessageCode.EUA120 + ": " + s);

    }

    /**
     * Matches by lower-cased suffix, so "Index.JS" and "data.json" pass while "style.css" does
     * not; any name ending in .package.json also ends in .json.
     */
    public static Predicate<String> jsFileFilter() {
        return s -> s.toLowerCase().endsWith(".js") ||
                s.toLowerCase().endsWith(".package.json") ||
                s.toLowerCase().endsWith(".json") ||
                s.toLowerCase().endsWith(".wasm");
    }

    @Override
    protected final String getFileTypeName() {
        return "package.json";
    }

    @Override
    protected final boolean isSystemPathValidationEnabled() {
        return true;
    }

    /**
     * Matches by name suffix, so "package.json" and "my-package.json" both count; a directory
     * counts only when a package.json sits directly inside it.
     */
    @Override
    public final boolean isManifestFile(File file) {
        return file.getName().endsWith("package.json") || file.isDirectory() && (Paths.get(file.getPath(), "package.json").toFile().exists());
    }

    @SneakyThrows
    @Override
    public final Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyzeVulnerabilities(Collection<DependencyInfo> dependencies, String appPath, AnalysisVulnerabilityElements vulnerabilityElements, ClassNameSet classNameSet, Collection<DependencyInfo> deps) {
        this.systemPathDependencies = deps;

        // Rewrites each dependency's system path in place to the topmost identical copy under
        // node_modules, before any path is read below.
        relocateDependencies(new File(appPath), deps);
        logger.safeLogInfo(dependencies, ": dependencies without conflicts In SystemPath:", new ChildrenExclusionStrategy());

        // Extracts only resources whose path contains NodeJsJavaScriptAST and points at that
        // folder; the folder is deleted after the libraries are analyzed unless
        // config.analysisDone is set.
        final Path astPath = new ResourceExtractor().extractResources(config.resourcesRoot, logger, "js", "", config.resourcesRoot, (path) -> path.contains("NodeJsJavaScriptAST"))
                .resolve("NodeJsJavaScriptAST");

        logger.log(": start javascript analysis");

        // The local appDir is the directory holding the app: appPath itself when it is a
        // directory, otherwise its parent, so "/work/app/package.json" gives "/work/app".
        final File appFile = new File(appPath);
        File appDir = new File(appFile.getAbsolutePath());
        if (!appDir.isDirectory()) {
            appDir = appDir.getParentFile();
        }
        AppDirHolder.appDir = appDir;
        logger.log(" appdir: " + appDir);
        logger.log(" app: " + appFile);

        final GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();

        // Maps each vulnerable library to every chain of dependencies running from a root down to
        // one whose artifact id matches the library.
        final Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> dependencyChains = buildDependencyPaths(vulnerabilityElements);

        // get the set of vulnerable libraries from the map
        final Set<AnalysisLibVulnerableElement> vulnerableLibs = new HashSet<>(dependencyChains.keySet());

        logger.infoInNewFile(dependencyChains, "vulnerableDepInfos.json", new ChildrenExclusionStrategy());
        // Unlike the local appDir, the field keeps appPath as given, even when it names a file.
        this.appDir = new File(appPath);

        // Counts only libraries with at least one element, the same test the loop applies, so it
        // serves as the progress denominator.
        final long size = vulnerableLibs.stream().filter(vulnerableLib -> hasCodeInvocations(vulnerableLib)).count();

        // Shared by all libraries: maps a main file to the union of the files of chains whose
        // search ran out of time or memory, and is used to skip similar chains later.
        final Map<File, Set<File>> failedTraces = new HashMap<>();
        // Incremented before each call, so with four eligible libraries the third reports 3 / 4 *
        // 100 = 75 percent.
        double progress = 0;
        for (final AnalysisLibVulnerableElement vulnerableLib : vulnerableLibs) {
            if (hasCodeInvocations(vulnerableLib)) {
                progress += 1;
                analyzeElementTraces(appPath, appFile, appDir, result, dependencyChains.get(vulnerableLib), vulnerableLib, size, progress, failedTraces);
            }
        }

        TraceRegistry.parseErrors.clear();

        if (!config.analysisDone && astPath != null && astPath.toFile().exists()) {
            FileUtils.forceDelete(astPath.toFile());
        }

        result.getAllTraces().forEach(trace -> {
            final boolean moveTracesToTop = trace.getCodeInvocations().size() > 0 &&
                    trace.getCodeInvocations().get(0).getContextType().equals(InvocationType.APPLICATION.toString());

            if (moveTracesToTop) {
                // traces that start in application code are stored in reverse order
                final List<AnalysisCodeInvocation> tempCodeInvocations = trace.getCodeInvocations().stream().collect(Collectors.toList());
                // The invocations are copied first because the live list is cleared before it is
                // refilled.
                trace.getCodeInvocations().clear();
                // Walks the copy from last to first, so invocations [a, b, c] become [c, b, a].
                for (int i = tempCodeInvocations.size(); i > 0; i--) {
                    trace.getCodeInvocations().add(tempCodeInvocations.get(i - 1));
                }
            }
        });

        listener.completeProgress(config.analysisDone, 10);
        return new Pair<>(result, getVulnerableElementStatuses());
    }

    /**
     * True when the library lists at least one vulnerable element; libraries with none are neither
     * analyzed nor counted for progress.
     */
    private boolean hasCodeInvocations(AnalysisLibVulnerableElement vulnerableLib) {
        if (vulnerableLib.getElements().size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Tries each dependency chain of one vulnerable library until some main file yields a path
     * (pathFound) or resources run out (abort). Per-library flags are reset first, because traceSkipped
     * and timedOut are instance fields that other methods set.
     */
    private void analyzeElementTraces(final String appPath, final File appFile, final File appDir, final GlobalVulnerabilityAnalysisResult result, final List<List<DependencyInfo>> dependencyChains, final AnalysisLibVulnerableElement elementLibrary, final long size,
                                      double progress, Map<File, Set<File>> failedTraces) {

        // Clears the paths that markRoughTrace reads through getAllPaths, so they start empty for
        // this library.
        DependencyGraphAnalyzer.clearAllPaths();
        // Start of this library's work-time budget, checked by assertWorkTimeNotExceeded against
        // config.getEuaTimeout().
        final Long start = Instant.now().toEpochMilli();
        TraceRegistry.parseErrors.clear();
        traceSkipped = false;
        timedOut = false;

        // skipped records that a main was passed over as similar to a failed chain; abort stops
        // the remaining chains after a timeout or an out-of-memory failure.
        boolean skipped = false;
        boolean pathFound = false;
        boolean abort = false;
        int traceInstance = 0;

        logger.safeLogInfo(elementLibrary,"-------------:work on  :" );
        logger.safeLogInfo(dependencyChains,"    VIA: lists of vulnerable vulnerableDependencyInfos traces:",new ChildrenExclusionStrategy());
        // Chains are tried in the order buildDependencyPaths found them, until one yields a path,
        // resources run out, or none remain.
        final Queue<List<DependencyInfo>> traceDependencyTrees = new LinkedList<>(dependencyChains);
        while (!abort && !traceDependencyTrees.isEmpty()) {
            traceInstance += 1;
            List<DependencyInfo> trace = traceDependencyTrees.poll();

            try {
                logger.safeLogInfo(trace,"    VIA: trace of vulnerable DependencyInfos:",new ChildrenExclusionStrategy());
                // collect the files involved in this dependency trace
                Set<File> filesInvolvedInTrace = findReachableFiles(appPath, result, elementLibrary, trace);
                logger.safeLogInfo(filesInvolvedInTrace,"    VIA:filesInvolvedInTrace:");
                //if this cve has a dependency with a file in the trace
                if (!isInDependencyPath(appDir, collectFilesFromDependencies(trace),trace.stream().filter(a -> a.getSha1() != null).filter(a -> a.getSha1().equals(elementLibrary.getSha1())).collect(Collectors.toList())) || filesInvolvedInTrace == null || filesInvolvedInTrace.size() == 0) {
                    continue;
                }

                // files of the trace that belong to the app itself
                Set<File> mains = filesInvolvedInTrace.stream().filter(f -> DependencyGraphAnalyzer.isAncestorOutsideNodeModules(new File(appPath), f)).collect(Collectors.toSet());
                LinkedList<File> mainFiles = null;

                // When app files are present, the project's main file must exist, or an
                // AnalysisException is thrown; it is appended last, so the chain's own app files
                // are tried as mains first.
                if (mains.size() > 0) {
                    mainFiles = Lists.newLinkedList(mains);
                    File f = resolveMainFile(appPath);
                    if (f == null || !f.exists()) {
                        LoggerQueueSingleton.getInstance().error(MessageCode.EUA250, appPath, "");
                        throw new AnalysisException("VIA: project:" + appPath + "does not have main file");
                    }
                    if (!mains.contains(f)) {
                        mainFiles.addLast(f);
                    }
                } else {
                    // No app files means an empty main list, so this chain builds no call graph.
                    mainFiles = Lists.newLinkedList(mains);
                }

                // Mains that no longer exist are dropped.
                List<File> finalMains = mainFiles.stream()
                        .filter(File::exists)
                        .collect(Collectors.toList());
                logger.safeLogInfo(mains,"    VIA:mains:");


                for (final File currentMain : finalMains) {
                    boolean isSimilar = false;
                    if (failedTraces.containsKey(currentMain)) {
                        final Set<File> failedTrace = failedTraces.get(currentMain);
                        // The inner call measures the share of this chain's files that lie in the
                        // failed set, and the outer call the share of failed files found in this
                        // chain. Because the inner result is passed on as the flag, either share
                        // reaching 0.6 marks the chain similar. With failed {a,b,c,d,e} and
                        // current {a,b,c}, the inner share is 3 / 3 = 1.0, so the main is skipped.
                        isSimilar = isSimilarToFailedTrace(failedTrace, isSimilarToFailedTrace(filesInvolvedInTrace, isSimilar, failedTrace), filesInvolvedInTrace);
                    }

                    if (failedTraces.containsKey(currentMain) && isSimilar) {
                        skipped = true;
                        continue;
                    }
                    logger.log("      :currentMain :" + currentMain.getCanonicalPath());
                    final CallGraph callGraph;
                    // A null call graph means none was built for this main, and the next main is
                    // tried.
                    if ((callGraph = traceBuilder.buildCallGraph(appPath, result, elementLibrary, traceInstance, filesInvolvedInTrace, currentMain, failedTraces)) == null) {
                        continue;
                    }
                    // Overwritten after every successful build, so it reflects the last graph; the
                    // failures handled below may still set it true.
                    traceSkipped = traceBuilder.hasMissingTargets;

                    // Keyed by element name: true once the element was searched and its traces
                    // added, false when searching it raised an IOException; markFailedFiles reads
                    // it after the loop.
                    final Map<String, Boolean> filesStatus = new HashMap<>();
                    boolean done = false;
                    // Only chain members with the library's sha1 are searched, and the loop stops
                    // after the first dependency that finds a path or exhausts resources.
                    for (final DependencyInfo jsd : trace.stream().filter(a -> a.getSha1() != null && a.getSha1().equals(elementLibrary.getSha1())).collect(Collectors.toList())) {
                        if (done) {
                            break;
                        }
                        listener.updateProgress(config.analysisDone, progress / size * 100, 10);
                        // A package.json path is turned into its package directory, so
                        // ".../node_modules/lodash/package.json" gives ".../node_modules/lodash";
                        // a path that does not exist skips the dependency.
                        String dependencyPath = jsd.getSystemPath();
                        if (StringUtils.isNotBlank(dependencyPath) && new File(dependencyPath).isFile()) {
                            dependencyPath = new File(dependencyPath).getParent();
                        }

                        File dependencyFile = null;
                        if (new File(dependencyPath).exists()) {
                            dependencyFile = new File(dependencyPath);
                        }

                        if (dependencyFile == null) {
                            continue;
                        }
                        // source element covering the whole main file
                        final LineNumberElement elementInfo = new LineNumberElement(appDir, currentMain, new HashSet<>(), 0, Integer.MAX_VALUE);
                        try {
                            // Fails once the time since this library started exceeds the timeout;
                            // the message names the mains and gives the chain as JSON.
                            scanMetrics.assertWorkTimeNotExceeded(start, new String[]{
                                    "      can not build vulnerability trace for:" + mains,
                                    "CVE:" + new Gson().toJson(trace)}, config.getEuaTimeout());

                            // Any level deeper than RoughAnalysis searches concrete paths; at
                            // rough level, a call-graph entry without traces is appended and the
                            // dependency counts as done.
                            if (config.analysisLevel.level > AnalysisLevel.RoughAnalysis.level) {
                                final File dependencyDir = dependencyFile;
                                // The caller's thread name is handed to the worker, which checks
                                // UnresolvedCallRegistry state stored under that name.
                                final String threadName = Thread.currentThread().getName();
                                final Callable<Boolean> callable = () -> traceVulnerablePaths(appPath, appFile, appDir, result, callGraph, elementLibrary, dependencyDir, elementInfo, threadName, filesStatus);

                                // A new pool per dependency lets the search be abandoned after
                                // config.getEuaTimeout() milliseconds; a timeout surfaces as a
                                // TimeoutException in the catch below.
                                final ExecutorService pool = Executors.newCachedThreadPool();
                                final Future<Boolean> future = pool.submit(callable);
                                try {
                                    pathFound = future.get(config.getEuaTimeout(), TimeUnit.MILLISECONDS);
                                } finally {
                                    // A search still running (timed out) is interrupted under the
                                    // result's lock, so it adds nothing more to the result.
                                    synchronized (result) {
                                        pool.shutdownNow();
                                    }
                                }
                                if (pathFound) {
                                    done = true;
                                }
                            } else {
                                VulnerabilityReporter.appendCallGraph(result, elementLibrary, "", this);
                                done = true;
                            }
                        } catch (final AnalysisException | InterruptedException | ExecutionException | TimeoutException e) {
                            if (!elementFileMissing) {
                                String error = "       can not build call graph for:" + mains;
                                error = String.join(System.lineSeparator(), error, "CVE:" + new Gson().toJson(trace) + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause());
                                logger.log(MessageCode.EUA110 + ": " + error);
                            }

                            // The chain's files are added to those recorded for this main, so
                            // later chains that share at least 60 percent with them are skipped
                            // for it.
                            if (isResourceExhausted(e)) {
                                failedTraces.putIfAbsent(currentMain, new HashSet<>());
                                Set<File> set = failedTraces.get(currentMain);
                                set.addAll(filesInvolvedInTrace);
                                done = true;
                            }
                            traceSkipped = true;
                        }
                    }

                    markFailedFiles(elementLibrary, pathFound, filesStatus);
                    if (pathFound) {
                        break;
                    }
                }

                if (pathFound) {
                    break;
                }
            } catch (final Exception e) {
                if (e instanceof TimeoutException || e.getCause() != null && e.getCause().toString().contains("OutOfMemoryError")) {
                    abort = true;
                }
                if (e instanceof RuntimeException) {
                    throw new RuntimeException(e);
                }
                traceSkipped = true;
            }

        }

        // Without a found path, any skipped, failed or timed-out work gets a rough call-graph
        // entry, so the library still appears in the result; a timeout also marks it FAILURE.
        if (!pathFound && (traceSkipped || skipped || timedOut)) {
            if (timedOut) {
                markElementFailed(elementLibrary);
            }
            logger.log(MessageCode.EUA115 + ": " + String.format("EUA: can not build call graph for:%s.", elementLibrary));
            VulnerabilityReporter.appendCallGraph(result, elementLibrary, "", this);
        }
    }

    /**
     * Runs collectVulnerableFiles on a worker limited to 3 * 60 * 1000 = 180000 ms. On a timeout
     * or a logged failure, the initial empty set is returned, which makes the caller skip the
     * chain.
     */
    private Set<File> findReachableFiles(String appPath, GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement elementLibrary, List<DependencyInfo> trace) {
        Set<File> filesInvolvedInTrace = new HashSet<>();
        final ExecutorService pool = Executors.newCachedThreadPool();
        try {
            filesInvolvedInTrace = pool.submit(() -> collectVulnerableFiles(appPath, result, elementLibrary, trace)).get(3 * 60 * 1000, TimeUnit.MILLISECONDS);
        } catch (final ExecutionException | InterruptedException e) {
            // When the worker's exception was itself caused by a RuntimeException, that inner
            // exception is rethrown wrapped.
            if (e.getCause() != null && e.getCause().getCause() instanceof RuntimeException) {
                throw new RuntimeException(e.getCause().getCause());
            }
            // Failures whose message mentions a missing module main file are not logged.
            if (e.getMessage() != null && !e.getMessage().contains("Failed to get main file of module")) {
                final String message = " Exception " + e.getMessage();
                logger.log("Error in getVulnerableReachableFiles :" + message);
            }
        } catch (TimeoutException e) {
            logger.log(MessageCode.EUA040 + " timeout in javascript reachable files.");
            timedOut = true;
        } finally {
            // A collection still running (timed out) is interrupted under the result's lock.
            synchronized (result) {
                pool.shutdownNow();
            }
        }
        // Any recorded parse error sets timedOut, even when every failing file was reported
        // before; only new file names are logged, under EUA560, and remembered.
        if (!TraceRegistry.parseErrors.keySet().isEmpty()) {
            TraceRegistry.parseErrors.values().forEach(map -> {
                final Set<String> failed;
                if (!(failed = map.values().stream().flatMap(Collection::stream).filter(a -> !unparseableFiles.contains(a)).collect(Collectors.toSet())).isEmpty()) {
                    logger.error(MessageCode.EUA560, "", elementLibrary.getSha1() + ":" + elementLibrary.getVulnerability());
                    logger.log("Parse errors: \n\t\t" + String.join("\n\t\t", failed));
                    unparseableFiles.addAll(failed);
                }
            });

            timedOut = true;
        }

        return filesInvolvedInTrace;
    }

    /**
     * Runs on a worker thread created by analyzeElementTraces. It searches the call graph for
     * paths from the whole main file to each vulnerable element and records them; the
     * AnalysisException thrown below reaches the caller wrapped in an ExecutionException. Returns
     * true when at least one element yields a path.
     */
    @SneakyThrows
    private boolean traceVulnerablePaths(String appPath, File appFile, File appDir, GlobalVulnerabilityAnalysisResult result, CallGraph callGraph, AnalysisLibVulnerableElement elementLibrary, File dependencyDir, LineNumberElement source, String currentThread, Map<String, Boolean> elementStatus) {
        Set<List<CGNode>> uniquePaths = null;
        boolean pathFound = false;
        for (VulnerableElement element : elementLibrary.getElements()) {
            try {
                AnalysisVulnerableJavaScriptElement jse = new AnalysisVulnerableJavaScriptElement(element.getElement(), element.getStartLine(), element.getEndLine());
                if (jse.getFileName() == null) {
                    continue;
                }
                final File elementFileOrDirectory = resolveElementFile(dependencyDir, jse);
                final LineNumberElement elementInfo;
                // Without a line range, the element is described by 0 and 0 for its lines.
                if (jse.hasLines()) {
                    elementInfo = new LineNumberElement(appDir, elementFileOrDirectory, Collections.singleton(jse.getElement()), jse.getStartLine(), jse.getEndLine());
                } else {
                    elementInfo = new LineNumberElement(appDir, elementFileOrDirectory, Collections.singleton(jse.getElement()), 0, 0);
                }
                logger.safeLogInfo(jse, "      vulnerableElement:");
                logger.safeLogInfo(source, "      source:");
                logger.safeLogInfo(elementInfo, "      dest:");
                // Prepared for the element's root directory and file before the finder is built.
                PathFinder.prepare(elementInfo.getRootDir(), elementInfo.getFileName());
                final PathFinder finder = new PathFinder(source, elementInfo, callGraph);
                List<List<CGNode>> foundAllPath;
                // At most 10 paths are kept per element, so 25 found become the first 10.
                if ((foundAllPath = finder.findPaths()).size() > 10) {
                    logger.log("      pathFinder: found " + foundAllPath.size() + " paths. Taking first 10.");
                    foundAllPath = foundAllPath.subList(0, 10);
                }
                logger.log("      pathFinder:" + foundAllPath.toString());
                uniquePaths = Sets.newHashSet(foundAllPath);
                logger.log("      path lists:" + uniquePaths.toString());
                if (uniquePaths.size() > 0) {
                    pathFound = true;
                }
                // Once the caller has interrupted the search (timed out), it adds nothing more.
                synchronized (result) {
                    if (Thread.currentThread().isInterrupted()) {
                        return pathFound;
                    }
                    // Called even when no path was found, so addTraces still adds the element to
                    // the result, without traces, and the status is still set to true.
                    addTraces(appPath, appFile, result, elementLibrary, jse, Sets.newHashSet(uniquePaths));
                    elementStatus.put(element.getElement(), true);
                }
            } catch (IOException e) {
                // An IOException marks the element false unless an earlier dependency already
                // marked it true; nothing is written after an interrupt.
                synchronized (result) {
                    if (!Thread.currentThread().isInterrupted() && (!elementStatus.containsKey(element.getElement()) || !elementStatus.get(element.getElement()))) {
                        elementStatus.put(element.getElement(), false);
                    }
                }
            }
        }

        // When nothing was found while calls stayed unresolved for the caller's thread, or this
        // worker recorded parse errors, every call site of every unresolved node must have its
        // declared target in the graph. Otherwise the search fails, and the caller records this as
        // a skipped trace.
        if (!pathFound) {
            final String workerThread = Thread.currentThread().getName();
            if (UnresolvedCallRegistry.threadStates.containsKey(currentThread) && UnresolvedCallRegistry.hasUnresolvedCalls(currentThread) || (TraceRegistry.parseErrors.containsKey(workerThread) && !TraceRegistry.parseErrors.get(workerThread).keySet().isEmpty())) {
                for (final CGNode n : UnresolvedCallRegistry.unresolvedNodes.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                    for (Iterator<CallSiteReference> it = n.iterateCallSites(); it.hasNext(); ) {
                        CallSiteReference site = it.next();
                        if (!hasTargetMethod(callGraph, site.getDeclaredTarget())) {
                            throw new AnalysisException("missing target in callGraph");
                        }
                    }
                }
            }
        }
        return pathFound;
    }

    /**
     * Logs EUA540 and marks the library FAILURE once for each element whose status is false, but
     * only when no path was found.
     */
    private void markFailedFiles(AnalysisLibVulnerableElement elementLibrary, boolean pathFound, Map<String, Boolean> filesStatus) {
        for (String f : filesStatus.keySet()) {
            if (filesStatus.containsKey(f) && !filesStatus.get(f) && !pathFound) {
                logger.error(MessageCode.EUA540, "", elementLibrary.getSha1() + ":" + elementLibrary.getVulnerability());
                markElementFailed(elementLibrary);
            }
        }
    }

    private void markElementFailed(AnalysisLibVulnerableElement elementLibrary) {
        VulnerabilityReporter.putStatus(elementLibrary.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, elementLibrary.getVulnerability(), getVulnerableElementStatuses());
    }

    /**
     * Returns true when at least 60 percent of the first set's files lie in the third set, and
     * otherwise returns similar unchanged, so a true flag is never cleared. Three of five files
     * gives exactly 0.6 and counts as similar; an empty first set divides 0 by 0 into NaN, which
     * fails the comparison.
     */
    private static boolean isSimilarToFailedTrace(Set<File> filesInvolvedInFailedTrace, boolean similar, Set<File> fileReachable) {
        float similarity = (float) filesInvolvedInFailedTrace.stream().filter(fileReachable::contains).collect(Collectors.toList()).size() /
                filesInvolvedInFailedTrace.size();

        if (0.6 <= similarity) {
            similar = true;
            logger.log("Found similar trace that failed. Skipping trace.");
        }
        return similar;
    }

    /**
     * For each vulnerable dependency, takes its directory relative to the app and checks whether
     * any given file path contains it. With app "/w/app" and dependency
     * "/w/app/node_modules/lodash/package.json", the directory is "node_modules/lodash/", which
     * "/w/app/node_modules/lodash/index.js" contains. An empty dependency list gives false.
     */
    private static boolean isInDependencyPath(File app, Set<File> filesInvolvedInTrace, List<DependencyInfo> vulnerableDeps) {
        boolean found = false;
        final List<File> depPaths = vulnerableDeps.stream().map(p -> new File(p.getSystemPath())).collect(Collectors.toList());
        for (File file : depPaths) {
            String vulDir = app.toURI().relativize(file.getParentFile().toURI()).getPath();
            for (File reachable : filesInvolvedInTrace) {
                String reachableLink = reachable.getPath();
                // Backslashes are turned into slashes on both sides, so Windows paths compare with
                // URI paths.
                reachableLink = reachableLink.contains("\\") ? reachableLink.replace("\\", "/") : reachableLink;
                vulDir = vulDir.contains("\\") ? vulDir.replace("\\", "/") : vulDir;
                if (reachableLink.contains(vulDir)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Runs on the worker thread of findReachableFiles. Gathers the existing files of the library's
     * elements in each dependency with the library's sha1, then asks fileResolver which app files
     * relate to them, starting from the dependencies' main files.
     */
    @SneakyThrows
    private Set<File> collectVulnerableFiles(final String applicationPath, final GlobalVulnerabilityAnalysisResult globalResult, final AnalysisLibVulnerableElement elementLibrary, final List<DependencyInfo> deps) {
        final Set<File> vulnerableLibElementFiles = new HashSet<>();
        for (final DependencyInfo dep : deps) {
            for (final VulnerableElement vulnerableElement : elementLibrary.getElements()) {
                if (dep.getSha1() != null && dep.getSha1().equals(elementLibrary.getSha1())) {
                    final AnalysisVulnerableJavaScriptElement element = new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                    if (element.getFileName() == null) {
                        continue;
                    }
                    try {

                        File fileOrDirectory;
                        String depPath = dep.getSystemPath();
                        // A file path, such as a package.json, is replaced by its directory before
                        // the element is resolved in it.
                        if ((fileOrDirectory = new File(depPath)).isFile()) {
                            depPath = fileOrDirectory.getParentFile().getCanonicalPath();
                        }
                        if ((fileOrDirectory = resolveElementFile(new File(depPath), element)).exists()) {
                            element.validateElementExistsInFile(fileOrDirectory);
                            vulnerableLibElementFiles.add(fileOrDirectory);
                        }
                    } catch (final ElementNotFoundException missingFile) {
                        // The library is recorded in metrics and the element is recorded as bad;
                        // the loop then moves on to the next element.
                        scanMetrics.recordElement(getVulnerableElementStatuses(), elementLibrary);
                        recordBadElement(elementLibrary, vulnerableElement);
                        final String errorMsg = String.format("Failed to resolve element %s of %s", vulnerableElement.getElement(), elementLibrary.getVulnerability());
                        logger.error(MessageCode.EUA280, elementLibrary.getEua280Format(), errorMsg);
                    }
                }
            }
        }
        logger.safeLogInfo(vulnerableLibElementFiles,"    VIA: trace vulnerable files:");
        // The main files of all chain dependencies, not only the vulnerable one, seed the search.
        Set<File> mains = deps.stream()
                .map(a -> NodePackageUtils.findMainFile(a.getSystemPath()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
        Set<File> filesContainedVulnHits;
        try {
            filesContainedVulnHits = fileResolver.getFilesContainingVulnerableStrings(applicationPath, vulnerableLibElementFiles, logger,config.analysisDone, mains ,config);
        } catch (final IOException | ExecutionException | ImportException e) {
            final String message = MessageCode.EUA110 + ":  Analysis for CVE " + elementLibrary.getVulnerability() + " of " + elementLibrary.getArtifactId() + " failed.  Reason: " + e.getMessage();
            logger.log(message);
            // A call graph entry is appended, unless the caller has interrupted the collection
            // (timed out).
            synchronized (globalResult) {
                if (!Thread.currentThread().isInterrupted()) {
                    VulnerabilityReporter.appendCallGraph(globalResult, elementLibrary, "", this);
                }
            }
            // Then the error is rethrown to the caller's worker thread.
            throw e;
        }
        // Only element files ending in .js are added, so json and wasm element files stay out of
        // the returned set.
        filesContainedVulnHits.addAll(vulnerableLibElementFiles.stream().filter(f -> f.getName().endsWith(".js")).collect(Collectors.toList()));
        return filesContainedVulnHits;
    }

    /**
     * Builds file-level traces from DependencyGraphAnalyzer.getAllPaths for one element, without
     * lines, and adds them to resultMap under resultMapKey, which must already hold a collection.
     * An empty path set is reported as FAILURE instead.
     */
    @Override
    public final void markRoughTrace(AnalysisLibVulnerableElement elementLibrary, String sha1, Map<String, Collection<AnalysisVulnerableElement>> resultMap, String resultMapKey, VulnerableElement e) {
        final AnalysisVulnerableElement jse = new AnalysisVulnerableElement(e.getElement());

        Set<List<String>> allTraces;
        if ((allTraces = DependencyGraphAnalyzer.getAllPaths()).isEmpty()) {
            logger.log("Attempting to mark rough trace but allTraces is empty. This is a bug. Marking FAILURE status.");
            markElementFailed(elementLibrary);
            return;
        }
        // Only a log line; the limit itself is applied by the break at the end of the loop.
        if (allTraces.size() > getMaxTraceCount()) {
            logger.log(" found " + allTraces.size() + " yellow traces for " + elementLibrary.getVulnerability() + ". Taking first " + getMaxTraceCount() + ".");
        }

        for (List<String> files : allTraces) {
            final AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(elementLibrary.getVulnerability());
            // Files are taken last to first, so the path [app/index.js, node_modules/a/index.js]
            // gives an EXTENSION invocation for node_modules/a/index.js followed by an APPLICATION
            // one for app/index.js, each with line -1.
            for (int i = files.size(); i > 0; i--) {
                String curFile = files.get(i - 1);
                boolean isFileInApp = DependencyGraphAnalyzer.isAncestorOutsideNodeModules(appDir, new File(curFile));
                String traceType = InvocationType.EXTENSION.toString();

                if (isFileInApp) {
                    traceType = InvocationType.APPLICATION.toString();
                }

                final AnalysisCodeInvocation sourcePosition = new AnalysisCodeInvocation(traceType, curFile, curFile, -1);
                trace.add(sourcePosition);
            }
            // Duplicate traces are skipped; jse is added to the collection again for each new
            // trace.
            if (!jse.getVulnerableTraces().contains(trace)) {
                jse.getVulnerableTraces().add(trace);
                resultMap.get(resultMapKey).add(jse);
            }
            if (jse.getVulnerableTraces().size() > getMaxTraceCount() - 1) {
                break;
            }
        }

    }

    /**
     * The limit used by markRoughTrace; traceVulnerablePaths applies its own literal cap of 10
     * paths.
     */
    @Override
    public final int getMaxTraceCount() {
        return 10;
    }

    /**
     * A linear scan comparing each node's method reference, so its cost grows with the size of the
     * graph for every call site checked.
     */
    private static boolean hasTargetMethod(final CallGraph callGraph, final MethodReference m) {
        boolean found = false;
        for (final CGNode n : callGraph) {
            if (n.getMethod().getReference().equals(m)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Joins the dependency directory, the optional location and the file name, trying the exact
     * name and then its lower-case form. With "/n/lodash", location "lib" and name "Template.js",
     * it tries "/n/lodash/lib/Template.js", then ".../template.js". A null location leaves a
     * doubled separator, which java.io.File collapses.
     */
    private File resolveElementFile(final File givenLib, final AnalysisVulnerableJavaScriptElement element) throws ElementNotFoundException {
        File jsFile;
        final String fileLocation = element.getFileLocation();
        final String p = givenLib + File.separator + ((fileLocation != null) ? fileLocation : "") + File.separator;
        if (!(jsFile = new File(p + element.getFileName())).exists()) {
            jsFile = new File(p + element.getFileName().toLowerCase());
        }

        if (!jsFile.exists()) {
            elementFileMissing = true;
            throw new ElementNotFoundException("EUA: Vulnerable is not exists in the file system");
        }
        return jsFile;
    }

    /**
     * Turns call-graph paths into client traces and adds the element to the result under the
     * library's sha1, whether or not a trace was kept. Within a path, node j calls node j - 1, so
     * walking j downward lists the outermost caller first and the vulnerable node last. The caller
     * holds the result lock.
     */
    private static void addTraces(String appPath, File app, GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement lib, AnalysisVulnerableJavaScriptElement element, Set<List<CGNode>> paths) {
        for (List<CGNode> nodes : paths) {
            List<CGNode> pathNodes;
            // Create the client output
            final AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(lib.getVulnerability());
            // Nodes whose text contains FakeRoot are dropped before the walk.
            for (int j = (pathNodes = nodes.stream().filter(n -> !n.toString().contains("FakeRoot")).collect(Collectors.toList())).size() - 1; j >= 0; --j) {
                final CGNode node = pathNodes.get(j);
                int lineCg = -1;
                // For a node with a callee, the line is that of a call site that can reach the
                // callee; when several can, the last one wins. The node printed as the
                // nodejsModule code body keeps line -1.
                if (j - 1 >= 0) {
                    final CGNode targetNode = pathNodes.get(j - 1);
                    if (!node.toString().startsWith("Node: <Code body of function Lindex/nodejsModule>")) {
                        for (final Iterator<CallSiteReference> it = node.iterateCallSites(); it.hasNext(); ) {
                            final CallSiteReference site = it.next();
                            final IR ir;
                            if (((ExplicitCallGraph.ExplicitNode) node).getCallGraph().getPossibleTargets(node, site).contains(targetNode) && (ir = node.getIR()) instanceof AstIRFactory.AstIR) {
                                final int mappedValue = ((AstIRFactory.AstIR) ir).getMethod().getLineNumber(ir.getCalls(site)[0].iIndex());
                                // unknown lines are reported as -1
                                lineCg = mappedValue == Integer.MAX_VALUE ? -1 : mappedValue;
                            }
                        }
                    }
                } else {
                    // The last node has no callee, so the line of its first call site is used; a
                    // node without call sites keeps -1.
                    final Iterator<CallSiteReference> it = node.iterateCallSites();
                    if (it.hasNext()) {
                        final CallSiteReference site = it.next();
                        final IR ir;
                        if ((ir = node.getIR()) instanceof AstIRFactory.AstIR) {
                            lineCg = ((AstIRFactory.AstIR) ir).getMethod().getLineNumber(ir.getCalls(site)[0].iIndex());
                        }
                    }
                }

                try {

                    IMethod.SourcePosition sourcePosition;
                    // The position of instruction 1 locates the method's file; methods without a
                    // source Position add nothing.
                    if ((sourcePosition = node.getMethod().getSourcePosition(1)) != null && sourcePosition instanceof Position) {
                        final Position position;
                        String filePath = (position = (Position) sourcePosition).getURL().getFile();
                        URI source = new File(appPath).getAbsoluteFile().toURI().normalize();
                        String type = InvocationType.APPLICATION.toString();
                        String fileInApp;
                        // Files that cannot be placed under the app, or that lie under
                        // node_modules, are marked EXTENSION.
                        if ((fileInApp = app.getAbsoluteFile().toURI().normalize().relativize(position.getURL().toURI()).getPath()) == null || fileInApp.contains("node_modules")) {
                            type = InvocationType.EXTENSION.toString();
                        }
                        // If the lookup or canonicalization fails, the fallbacks "Library method"
                        // and "Library" are kept rather than dropping the node.
                        String enclosingFunction = "Library method";
                        try {
                            enclosingFunction = findEnclosingFunction(filePath, lineCg, source.toString());
                        } catch (final Exception ex) {
                        }

                        String path = "Library";
                        try {
                            path = new File(filePath).getCanonicalPath();
                        } catch (final Exception ex) {
                        }

                        final AnalysisCodeInvocation clientOutputCodeInvocation = new AnalysisCodeInvocation(type, enclosingFunction, path, lineCg);
                        // An invocation equal to one already in the trace is not added again.
                        if (!trace.getCodeInvocations().contains(clientOutputCodeInvocation)) {
                            trace.add(clientOutputCodeInvocation);
                            continue;
                        }
                        continue;
                    }
                } catch (final Exception e) {
                    logger.error(MessageCode.EUA540, "", String.join(System.lineSeparator(), node.toString(), e.toString()));
                }

            }

            // Only non-empty traces that mention APPLICATION and are new to the element are kept,
            // so paths lying wholly in libraries are dropped.
            if (trace.getCodeInvocations().size() > 0 && trace.toString().contains(InvocationType.APPLICATION.toString()) && !element.getVulnerableTraces().contains(trace)) {

                element.getVulnerableTraces().add(trace);
            }

        }


        result.add(lib.getSha1(), element);
    }

    @SneakyThrows
    private static String findEnclosingFunction(final String filePath, final int lineNumber, final String source) {
        final NameGetter finder = new NameGetter(String.valueOf(lineNumber), new File(filePath).getCanonicalPath(), "LINE", source);
        try {
            Element element;
            if ((element = finder.find().iterator().next()).getStartLine() == 0 && element.getEndLine() == 0) {
                return "_FILE_SCOPE_";
            }

            return element.name;
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * A directory is resolved to its package main, with a flag saying whether it lies in the app
     * outside node_modules; any other path is returned unchanged, even when it does not exist.
     */
    private File resolveMainFile(final String currentMain) {
        File mainFile = new File(currentMain);
        if (mainFile.isDirectory()) {
            mainFile = NodePackageUtils.resolveMainFile(mainFile, DependencyGraphAnalyzer.isAncestorOutsideNodeModules(appDir, mainFile));
        }
        return mainFile;
    }

    /**
     * Maps each dependency to a file: a .json system path becomes the main file of its directory,
     * and any other path is kept. Mains that cannot be resolved, including after an IOException,
     * are dropped from the returned set.
     */
    private Set<File> collectFilesFromDependencies(final List<DependencyInfo> dependencies) {
        final Set<File> files = new HashSet<>();
        for (final DependencyInfo dependency : dependencies) {
            final File systemPath = new File(dependency.getSystemPath());
            File mainFile = null;
            if (systemPath.isFile() && systemPath.getName().endsWith(".json")) {
                try {
                    mainFile = resolveMainFile(systemPath.getParentFile().getCanonicalPath());
                } catch (final IOException e) {
                    logger.debug(String.format("IOException: Couldn't get main file from %s. %s", systemPath, e));
                }
                files.add(mainFile);
            } else {
                files.add(systemPath);
            }
        }
        return files.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Searches the inherited copiedDependencies once for every library of every sha1; a library
     * without any matching chain maps to an empty list.
     */
    private Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> buildDependencyPaths(final AnalysisVulnerabilityElements vulnerabilityElements) {
        final Map<AnalysisLibVulnerableElement, List<List<DependencyInfo>>> deps = new HashMap<>();
        for (String s : vulnerabilityElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement lib : vulnerabilityElements.getSha1ToElements().get(s)) {
                LinkedList<List<DependencyInfo>> paths = new LinkedList<>();
                collectDependencyChains(paths, copiedDependencies, lib, new LinkedList<DependencyInfo>());
                deps.put(lib, paths);
            }
        }
        return deps;
    }

    /**
     * Depth-first walk in which path holds the dependencies from the root to the current one.
     * Every dependency whose artifact id equals the library's ends a recorded chain of path plus
     * itself, yet the walk still descends below it. Children already on path are skipped, which
     * prevents cycles. With root A whose child is lodash, the chain [A, lodash] is recorded.
     */
    private void collectDependencyChains(List<List<DependencyInfo>> result, Collection<DependencyInfo> dependencies, AnalysisLibVulnerableElement vulnerableLibrary, List<DependencyInfo> path) {

        if (dependencies.size() == 0) {
            return;
        }

        dependencies.forEach(dep -> {
            if (dep.getArtifactId() != null && dep.getArtifactId().equals(vulnerableLibrary.getArtifactId())) {
                List<DependencyInfo> l = new LinkedList<>(path);
                l.add(dep);
                if (!result.contains(l)) {
                    result.add(l);
                }

            }
            path.add(dep);

            for (DependencyInfo child : dep.getChildren()) {
                if (!path.contains(child)) {
                    collectDependencyChains(result, Collections.singleton(child), vulnerableLibrary, path);
                }
            }

            path.remove(dep); // backtrack
        });
    }

    /**
     * Repeats full passes over all dependencies until one promotes nothing; each promoted
     * dependency's path becomes the package.json of the topmost identical package.
     */
    @SneakyThrows
    private static void relocateDependencies(final File dir, final Collection<DependencyInfo> deps) {
        boolean promoted = true;
        while (promoted) {
            promoted = false;
            for (DependencyInfo dep : deps) {
                File currentpkg = new File(dep.getSystemPath());
                if (currentpkg.isFile()) {
                    currentpkg = currentpkg.getParentFile();
                }
                if (currentpkg.exists()) {
                    File newpkg = findTopmostPackage(dir, currentpkg);
                    if (! newpkg.equals(currentpkg)) {
                        dep.setSystemPath(new File(newpkg.getCanonicalPath(), "package.json").getCanonicalPath());
                        promoted = true;
                    }
                }
            }
        }
    }


    /**
     * Walks from a package inside nested node_modules toward the app and returns the highest
     * package with the same name and version, or vuldir itself. With app "/a" and vuldir
     * "/a/node_modules/x/node_modules/y", it looks for "/a/node_modules/y" and returns it when
     * name and version match; the walk then ends at "/a".
     */
    @SneakyThrows
    private static File findTopmostPackage(File appDir, final File vuldir) {
        File result = vuldir;
        // the package's place at the level checked last, from which the walk goes up
        File level = vuldir;
        String module = vuldir.getName();
        boolean done = false;
        while (! done) {
            // Relativizing against appDir yields a path containing "node_modules" only while
            // level lies inside a dependency tree. Once that stops, the walk ends.
            if (appDir.toURI().relativize(level.toURI()).toString().contains("node_modules")) {
                // walk up until we find the nearest enclosing node_modules
                File rootNodeModules = level.getParentFile().getParentFile();
                // Starts from the grandparent of level, which skips level's own node_modules
                // folder, and climbs to the nearest folder named node_modules.
                while (rootNodeModules != null) {
                    if (rootNodeModules.getName().equals("node_modules")) {
                        break;
                    }
                    rootNodeModules = rootNodeModules.getParentFile();
                }
                if (rootNodeModules != null) {
                    // check: is there an identical package higher up?
                    File suppkg = new File(rootNodeModules, module);
                    // The candidate must be a different directory whose name and version equal
                    // those of the current result.
                    if (suppkg.isDirectory() && 
                        ! suppkg.getCanonicalPath().equals(result.getCanonicalPath()) &&
                        NodePackageUtils.readPackageProperty(suppkg, "name").equals(NodePackageUtils.readPackageProperty(result, "name")) &&
                        NodePackageUtils.readPackageProperty(suppkg, "version").equals(NodePackageUtils.readPackageProperty(result, "version"))) {
                        result = suppkg;
                    }
                    // When the parent of that node_modules still lies inside a dependency tree,
                    // the base moves to it and the walk continues from the candidate's place,
                    // whether or not the candidate was taken. Reassigning appDir changes only this
                    // method's copy.
                    File next = rootNodeModules.getParentFile();
                    if (appDir.toURI().relativize(next.toURI()).toString().contains("node_modules")) {
                        // keep walking
                        appDir = next;
                        level = suppkg;
                        continue;
                    }
                }
            }
            // we stop walking when we find a path outside of the node_modules tree
            done = true;
        }
        return result;
   }


    @Override
    public final boolean supportsReachability() {
        return true;
    }

    @Override
    public final void reportElements(AnalysisVulnerabilityElements vulnerabilityElements) {
        scanMetrics.checkElements(vulnerabilityElements, getVulnerableElementStatuses(), config.language);
    }
}
