/*
 * Builds and caches call graphs for a main file and its source files. getCallGraph consults a
 * small Guava cache, and on a miss buildGraphWithTimeout runs buildGraphSafely on a worker thread
 * under a time limit. buildGraphSafely clears static registries that every build shares, calls
 * buildCallGraph, then merges the dependencies recorded for the worker thread under the main
 * file's canonical path. Timeouts, out-of-memory causes and RuntimeException or CallGraphException
 * failures add the files to the caller's problemFiles map, keyed by main file.
 */
package via;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageJson;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public final class CallGraphBuilder {
    private final AnalysisConfig config;
    private final ViaLogger logger;
    /**
     * Holds at most ten graphs; Guava evicts less recently used entries beyond that, so an evicted
     * key is rebuilt on its next request.
     */
    private Cache<CacheKey, CallGraph> cache =
            CacheBuilder.newBuilder().maximumSize(10).build();

    public CallGraphBuilder(AnalysisConfig config) {
        this.config = config;
        logger = ViaLogger.getInstance();
    }

    /**
     * Reset to false at the start of each build and set true only when buildGraphSafely stores
     * merged dependencies; it is written from both the caller's thread and the pool's worker
     * thread.
     */
    boolean graphStored;

    /**
     * Registered as the error handler before each build; returns the main entry from package.json,
     * or null when PackageJsonReader reads nothing for the file.
     */
    private static String getMainFilePath(File f) {
        PackageJson json;
        if ((json = PackageJsonReader.tryReadPackageJson(f)) == null)
            return null;
        return json.getMain();
    }

    private CallGraph buildGraphSafely(String baseOutputDir,
                                       File mainFile,
                                       boolean writeResults,
                                       Set<File> dependencies,
                                       AnalysisLibVulnerability vulnerability,
                                       Map<File, Set<File>> problemFiles) throws IOException {
        try {
            // reset
            DependencyRegistry.dependencyMap.clear();
            ExecutionState.stateMap.keySet().clear();
            CallGraph callGraph = null;
            graphStored = false;
            // Exceptions from buildCallGraph are dropped so the dependency merge below still runs,
            // and the method then returns a null graph.
            try {
                callGraph = buildCallGraph(baseOutputDir, mainFile, dependencies, writeResults, vulnerability, problemFiles);
            } catch (Exception firstTryError) {
                // ignored
            }
            // Dependencies are recorded per thread name, here the pool worker's. Example: entries
            // {a.js:[x,y], b.js:[y,z]} give [x,y,z] under the main file's canonical path; the
            // union is built before the put, so an existing entry for the main file is folded in.
            final String dependencyKey = Thread.currentThread().getName();
            if (DependencyRegistry.dependencyMap.containsKey(dependencyKey) && !DependencyRegistry.dependencyMap.get(dependencyKey).isEmpty()) {
                Set<File> allDeps = new HashSet<>();
                DependencyRegistry.dependencyMap.get(dependencyKey).values().forEach(allDeps::addAll);
                DependencyRegistry.dependencyMap.get(dependencyKey).put(mainFile.getCanonicalPath(), allDeps);
                graphStored = true;
            }
            return callGraph;
        } catch (Exception e) {
            logger.log(MessageCode.EUA110 + ": " + Stream.of(
                    "       can not build call graph for:" + mainFile,
                    "CVE:" + vulnerability.getVulnerability() + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause()
            ).collect(Collectors.joining(System.lineSeparator())));
            throw e;
        }
    }

    /**
     * Guava runs the loader only when cacheKey is absent and wraps loader exceptions in
     * ExecutionException; a null graph is rejected with InvalidCacheLoadException, so it is not
     * cached either.
     */
    final CallGraph getCallGraph(String baseOutputDir, AnalysisLibVulnerability vulnerability, CacheKey cacheKey, Map<File, Set<File>> problemFiles) throws ExecutionException {
        return cache.get(cacheKey, () -> buildGraphWithTimeout(baseOutputDir, vulnerability, cacheKey.sourceFiles.stream().map(File::new).collect(Collectors.toSet()), new File(cacheKey.getMainPath()), problemFiles));
    }

    private CallGraph buildGraphWithTimeout(String baseOutputDir,
                                            AnalysisLibVulnerability vulnerability,
                                            Set<File> sourceFiles,
                                            File mainFile, Map<File, Set<File>> problemFiles) throws InterruptedException, ExecutionException, TimeoutException {
        graphStored = false;

        // A copy, so the main file joins the build's paths while sourceFiles, which is used for
        // the problem record below, stays as given.
        Set<File> resolvedPaths = Sets.newHashSet(sourceFiles);
        resolvedPaths.add(mainFile);
        CallGraph callGraph = null;
        // A fresh pool per call runs the build so get() can enforce a timeout in milliseconds;
        // the "euaCx100" override, when present, replaces the default timeout. It is shut down
        // when the call ends, which interrupts a build that timed out.
        ExecutorService executors = Executors.newCachedThreadPool();

        try {
            boolean writeResults = config.writeResults;
            // The override value must parse as an int.
            callGraph = executors.submit(() -> buildGraphSafely(baseOutputDir, mainFile,
                    writeResults,
                    resolvedPaths,
                    vulnerability, problemFiles)).get(
                    config.overrides != null && config.overrides.containsKey("euaCx100") ?
                            Integer.parseInt(config.overrides.get("euaCx100")) :
                            config.defaultTimeout,
                    TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            logger.log(MessageCode.EUA110 + ":        can not build call graph for:" + new Gson().toJson(vulnerability) + " main:" + mainFile + " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause());
            // Timeouts and OutOfMemoryError causes also record the files as problem files; every
            // failure is rethrown so the cache stores no entry.
            boolean timedOutOrOutOfMemory = e instanceof TimeoutException || e.getCause() != null && e.getCause().toString().contains("OutOfMemoryError");
            if (timedOutOrOutOfMemory) {
                problemFiles.putIfAbsent(mainFile, new HashSet<>());
                problemFiles.get(mainFile).addAll(sourceFiles);
            }
            // Catching InterruptedException cleared the flag; this restores it so callers can
            // still see the interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw e;
        } finally {
            executors.shutdownNow();
        }
        return callGraph;
    }

    private CallGraph buildCallGraph(final String baseOutputDir,
                                     final File source,
                                     final Set<File> resolvedPaths,
                                     boolean writeResults,
                                     final AnalysisLibVulnerability vulnerability,
                                     final Map<File, Set<File>> problemFiles) throws IOException {
        File baseDir = new File(baseOutputDir);
        logger.log("CG main file: " + source);
        logger.log("CG source files & modules: " + FileSetFormatter.format(resolvedPaths));
        // When baseOutputDir names a file, its parent directory becomes the factory's base, while
        // ProjectRoot.rootFile still gets the path exactly as given.
        if (baseDir.isFile()) {
            baseDir = baseDir.getParentFile();
        }
        CallGraph callGraph = null;
        try {
            ProjectRoot.rootFile = new File(baseOutputDir);
            CallGraphFactory.setOutputDirectory(new File(config.outputPath));
            CallGraphResult cbr = CallGraphFactory.create(baseDir, Collections.singleton(source), resolvedPaths);
            logger.log("try to build CG");
            ErrorHandlerRegistry.register(CallGraphBuilder::getMainFilePath);
            callGraph = cbr.build(cbr.getRootNode(), null, true);
            // Results are written only after build returns; a RuntimeException from the write also
            // marks the files as problems.
            if (writeResults) {
                ResultWriter.write(vulnerability, source.getName(), callGraph, config);
            }
        } catch (RuntimeException | CallGraphException e) {
            //input is bad, remove
            ErrorReporter.reportError(e.getMessage());
            // Records the main file against every resolved path, merging with files already
            // recorded for it; the method then returns null.
            problemFiles.putIfAbsent(source, new HashSet<>());
            problemFiles.get(source).addAll(resolvedPaths);
        }
        return callGraph;
    }
}
