/*
 * Runs the Java-archive step of vulnerability analysis: it accepts jar, war and ear archives,
 * resolves them through an ear or jar resolver, generates class, package and archive dot files for
 * the dependency class path, and maps vulnerable elements onto WALA call graphs.
 * resolveElements(List, ...) sets scanPath, which the scope-writing resolveElements(elements,
 * path, result) then splits, so it is expected to run first. The scope-writing overload loads a
 * class hierarchy, points the shared CallGraphBuilder at the scope file and installs a
 * ReflectionClassFilter. analyzeElement builds or reuses a cached call graph for one entry class.
 * At the ReflectionAnalysis level, runCallGraphAnalysis retries vulnerabilities that have neither
 * a trace nor a failed status.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import via.AnalysisLevel;

import lorlerix.analysis.utils.AnalysisMetadata;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Vulnerability analysis for Java archives (jar, war, ear).
 */

public class JavaArchiveAnalyzer extends VulnerabilityAnalysis {

    /**
     * Set by resolveArchive; extractApplication clears its dependency map, so resolveArchive has
     * to run before reflection analysis.
     */
    private ArchiveResolver archiveResolver;

    /**
     * Class path of the current dependencies, built only for reflection analysis and handed to the
     * ReflectionDotAnalyzer.
     */
    private String classPath;

    /**
     * Package-visible so ReflectionClassFilter can reach its class hierarchy; it also caches call
     * graphs keyed by entry-class JSON.
     */
    CallGraphBuilder callGraphBuilder;

    /**
     * Dependency class path from resolveElements(List, ...), split on File.pathSeparatorChar when
     * the manifest and clean scope file are written.
     */
    private String scanPath;

    @SneakyThrows
    public JavaArchiveAnalyzer(LanguageAnalysisConfig config, AnalysisConfig analysisConfig){
        super(config, analysisConfig);
        // Reflection support in the builder is turned on when the configured level is at least
        // ReflectionAnalysis.
        callGraphBuilder = new CallGraphBuilder(
                this.config.analysisLevel.level >= AnalysisLevel.ReflectionAnalysis.level,
                false, new AnalysisMetadata());
        // The language's limits must be a ThresholdConfig; any other type fails construction with
        // AnalysisException.
        if (!(config.getLimits() instanceof ThresholdConfig)) {
            throw new AnalysisException("Given configuration is of wrong type");
        }
    }

    @Override
    protected final List<String> getDependencyPaths(DependencyInfo dependencyInfo) {
        // Each dependency contributes exactly one path, its system path.
        return Arrays.asList(dependencyInfo.getSystemPath());
    }

    @Override
    protected final String getPathSeparator() {
        // A colon, whatever the platform.
        return ":";
    }

    @Override
    protected final String getArchiveTypeName() {
        return "jar/war";
    }

    private String getScopeFilePath(){
        // The same path goes to ScopeFileContext, to the builder's scope and to analyzeElement's
        // existence check; for example, outputDir "out" gives out//scopeFileAll on Unix.
        return config.outputDir + File.separator + File.separator + "scopeFile" + "All";
    }

    @Override
    public final boolean isArchive(File f){
        String name = f.getName();
        // Matching is by case-sensitive suffix, so LIB.JAR is not treated as an archive.
        return name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear");
    }

    @Override
    public final boolean isScannable(File file){
        String fileName = file.getName();
        // Besides archives, directories and names ending in .zip, .tar or .tar.gz are scannable.
        return (isArchive(file) || file.isDirectory()) || fileName.endsWith(".zip") || fileName.endsWith(".tar") || fileName.endsWith(".tar.gz");
    }

    @SneakyThrows
    @Override
    public final  void resolveElements(AnalysisVulnerabilityElements elements, Path archivePath, Collection<String> result) {
        // writes the scope files and loads the class hierarchy of the scanned libraries
        logger.log(":Start element resolution");
        // Built from the shared scope path and the current vulnerability statuses; populate later
        // fills its entryMap.
        ScopeFileContext ctx = new ScopeFileContext(getScopeFilePath(), config.outputDir, getVulnerableElementStatuses(), scanOptions);
        String path;
        try {
            // The canonical archive path is the application entry in both the manifest and the
            // clean scope file; an IOException becomes an AnalysisException.
            path = archivePath.toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new AnalysisException("Error getting path: " + archivePath, e);
        }
        ManifestWriter.writeManifest(scanPath, path, ctx.manifestName, Sets.newHashSet(scanPath.split(String.valueOf(File.pathSeparatorChar))));
        Set<Path> cleanLibs = new HashSet();
        String cleanScopeFile = ctx.scopeDir + "/" + "scopeFileForCleanCveNotInRvi";
        // Being a set, repeated class path entries collapse to one.
        Set<String> allLibs = Sets.newHashSet(scanPath.split(String.valueOf(File.pathSeparatorChar)));
        StringBuilder sb = new StringBuilder();
        // The scope text starts with the CRLF-terminated Primordial stdlib and model-jar lines,
        // before appendExtensions adds the archive and its libraries.
        sb.append("Primordial,Java,stdlib,none\r\n");
        sb.append("Primordial,Java,jarFile,primordial.jar.model\r\n");
        ManifestWriter.appendExtensions(path, allLibs, sb, scanPath.split(String.valueOf(File.pathSeparatorChar)), cleanLibs);
        // The file has to be on disk before readJavaScope, which reads the scope from this path.
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(cleanScopeFile))) {
            writer.write(sb.toString());
        }

        AnalysisScope modules = AnalysisScopeReader.instance.readJavaScope(cleanScopeFile, null, CallGraphBuilder.class.getClassLoader());
        // The hierarchy comes from the clean scope; the modules are then registered with
        // CallGraphBuilder, and ctx resolves the elements against the hierarchy.
        IClassHierarchy cleanHierarchy = ClassHierarchyFactory.make(modules);
        CallGraphBuilder.collectJarModules(modules);
        ctx.populate(cleanHierarchy, elements);
        // Every element found under each entry key is recorded through collectVulnerableElement.
        ctx.entryMap.forEach((k, v) -> v.forEach(element->collectVulnerableElement(k, element)));
        // Later call graphs use the full scope file at getScopeFilePath, not the clean file
        // written above.
        callGraphBuilder.setScope(getScopeFilePath());
        // Created last; its accept asserts that the builder's class hierarchy is non-null.
        this.filter = new ReflectionClassFilter(this);
    }

    @Override
    protected final void dispose() {
        // Jar files are closed before the superclass disposes of its own state.
        callGraphBuilder.closeJarFiles();
        super.dispose();
    }

    private boolean extractApplication() {
        // Starts true, so any exception leaves the result failed; otherwise the analyzer's own
        // result decides.
        boolean reflectionFailed = true;
        ReflectionDotAnalyzer analyzer = new ReflectionDotAnalyzer(config.outputDir,
                classPath, new File(getProjectDir()), callGraphBuilder.classHierarchy, dotFiles);
        try {
            File xmlFileDir = new File(config.getSettingsDir());
            // These assertions run only with -ea enabled.
            assert (xmlFileDir.exists());
            assert (xmlFileDir.listFiles().length > 0);
            // If resolveArchive has not set archiveResolver, the resulting NullPointerException is
            // caught below and reported as a failure.
            archiveResolver.setDependencyMap(Collections.emptyMap());
            dotFiles.outputDir = getProjectDir();
            reflectionFailed = analyzer.analyze();
            Set<String> classes = analyzer.compoundClasses;
            Map<String, Set<String>> dependencies = analyzer.reflectionDependencies;
            // Accepts an edge only when the source is a compound class and the sink's reflection
            // dependencies contain the element text; with A in classes and dependencies {B:[m]},
            // (A,B,m) passes and (A,B,n) fails.
            edgeFilter = (source, sink, elementText) -> {
                if(classes.contains(source) && dependencies.containsKey(sink)){
                    if(dependencies.get(sink).contains(elementText)){
                        return true;
                    }
                }
                return false;
            };
        } catch (Exception e) {
            reflectionFailed = true;
            // The error is logged, not rethrown, so reflection analysis goes on with the failed
            // flag.
            logger.log("EUA: Failed to extract application for reflection analysis : " + e.getMessage());
        }
        return reflectionFailed;
    }


    @Override
    protected final void runCallGraphAnalysis(Collection<DependencyInfo> dependencies, Path archivePath, AnalysisVulnerabilityElements elements, GlobalVulnerabilityAnalysisResult globalResult) {
        // Only the exact ReflectionAnalysis level does any work here; other levels return at once.
        if(config.analysisLevel.equals(AnalysisLevel.ReflectionAnalysis)) {
            // classPath has to be set before extractApplication, which passes it to the dot
            // analyzer.
            classPath = buildClassPath(dependencies);
            logger.log(":start reflection analysis:");
            boolean reflectionFailed = extractApplication();
            // The vulnerabilities whose status is not SUCCESS.
            Set<String> unsuccessful = this.getVulnerableElementStatuses().values().stream().flatMap(m -> m.entrySet().stream())
                    .filter(d -> !d.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS)).map(m -> m.getKey()).collect(Collectors.toSet());
            // Vulnerabilities that already have at least one trace.
            Set<String> matchedVulnSignatures = globalResult.getSha1ToVulnerableElements().values().stream()
                    .flatMap(Collection::stream).filter(s -> !s.getVulnerableTraces().isEmpty())
                    .map(s -> s.getVulnerableTraces()).flatMap(s -> s.stream()).map(s -> s.getVulnerability()).collect(Collectors.toSet());
            // Missed means every vulnerability in elements minus those with a non-success status
            // or a trace; {V1,V2,V3} with V1 failed and V2 traced leaves {V3}.
            Set<String> missedVulnerabilities = Sets.difference(elements.getSha1ToElements().values().stream().flatMap(s -> s.stream()).map(v -> v.getVulnerability())
                    .collect(Collectors.toSet()), Sets.union(unsuccessful, matchedVulnSignatures));
            // Each library element whose vulnerability is missed gets its own entry search, so a
            // vulnerability shared by two libraries is searched twice.
            for (Collection<AnalysisLibVulnerableElement> libraries : elements.getSha1ToElements().values()) {
                for (AnalysisLibVulnerableElement library : libraries) {
                    if (missedVulnerabilities.contains(library.getVulnerability())) {
                        // Fresh empty graphs for each library, filled by the getter.
                        Map<String, Set<String>> graph = new HashMap<>();
                        Map<String, Set<String>> reverseGraph = new HashMap<>();
                        this.resetState();
                        this.resetState();
                        VulnerabilityEntryGetter getter = new VulnerabilityEntryGetter(graph, reverseGraph, 90000, 200000);
                        Set<String> vulnerableEntryStructures = new HashSet<>();
                        try {
                            // A new DotFiles replaces the field for each search, so dot state from
                            // an earlier library is not carried over.
                            this.dotFiles = new DotFiles();
                            // The search uses the archive's class path, the library's entry types
                            // and the filter installed by resolveElements.
                            vulnerableEntryStructures = getter.getVulnerableEntries(this.toClasspath(archivePath.toString()), this.getEntryTypes(library), this.getProjectDir() + File.separator, this.dotFiles, this.utils, this.filter);
                        } catch (Exception ex) {
                            // Any exception marks reflection as failed, which makes a library with
                            // no entries get reported as FAILURE below.
                            reflectionFailed = true;
                        }
                        if (!vulnerableEntryStructures.isEmpty()) {
                            // Found entries are recorded and their node types merged into
                            // extraEntries, which analyzeElement hands to ElementMapper; the call
                            // graph is then appended to globalResult.
                            this.recordEntryMap(getter.getEntryMap());
                            this.extraEntries.putAll(getter.getNodeTypes());
                            this.appendCallGraph(globalResult, library, Lists.newArrayList(vulnerableEntryStructures), "");
                        } else {
                            // reflectionFailed can still be false after a successful
                            // extractApplication, in which case an empty result is left
                            // unreported.
                            if (reflectionFailed) {
                                // The library is logged as sha1:vulnerability under EUA530, and
                                // FAILURE is stored for that pair.
                                logger.error(MessageCode.EUA530, "",library.getSha1() + ":" + library.getVulnerability());
                                VulnerabilityReporter.putStatus(library.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, library.getVulnerability(), this.getVulnerableElementStatuses());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final int getParallelism(){
        // Up to five tasks at a time, fixed.
        return 5;
    }

    @Override
    public final boolean isSkippable() {
        // Java archives are never skipped.
        return false;
    }

    @SneakyThrows
    @Override
    public final Map<ModuleNode, Set<String>> resolveElements(List<DependencyInfo> currentDependencies, AnalysisVulnerabilityElements elements, String outDir, File dotDir, DotFiles dotFiles, Map<Path, String> jarToDepPathMap) {
        // Sets scanPath, which the scope-writing resolveElements reads later.
        scanPath = buildClassPath(currentDependencies);
        new JavaTools();
        LoggerQueueSingleton loggerQueue = LoggerQueueSingleton.getInstance();
        // dotDir and then outDir are checked before any dot generation; a missing one aborts with
        // AnalysisException.
        if (!dotDir.exists()) {
            throw new AnalysisException("Given dotDir doesn't exist [" + dotDir + "]");
        }
        File outFile = Utils.toCanonicalFile(outDir);
        if (!outFile.exists()) {
            String message = "file error " + outFile.getCanonicalPath();
            // The EUA140 message is queued before the throw.
            loggerQueue.log(MessageCode.EUA140 + ": " + String.join(System.lineSeparator(), message));
            throw new AnalysisException(message);
        }
        String outPath = outFile.getCanonicalPath();
        Collection tasks = new ArrayList<>();
        // The version is read with JavaTools.versionCommand split on single spaces.
        JavaVersionReader versionReader = new JavaVersionReader(".", JavaTools.versionCommand.split(" "));
        versionReader.read();
        // major Java version, e.g. "1.8" -> "8", "11.0.2" -> "11"
        String javaVersion = versionReader.version;
        if (javaVersion.startsWith("1.")) {
            javaVersion = javaVersion.substring(2, 3);
        } else {
            int dotIndex = javaVersion.indexOf(".");
            if (dotIndex != -1) {
                javaVersion = javaVersion.substring(0, dotIndex);
            }
        }
        // Only versions above 9 count as modular, so "9" gives false and "11" gives true; a
        // non-numeric version throws NumberFormatException.
        boolean modularJava = Integer.parseInt(javaVersion) > 9;
        // Each kind of dot task is added once with false and, on modular Java, again with true,
        // giving three or six tasks.
        tasks.add(new ClassDotTask(dotDir, loggerQueue, false));
        if (modularJava) {
            tasks.add(new ClassDotTask(dotDir, loggerQueue, true));
        }
        tasks.add(new PackageDotTask(dotDir, loggerQueue, false));
        if (modularJava) {
            tasks.add(new PackageDotTask(dotDir, loggerQueue, true));
        }
        tasks.add(new ArchiveDotTask(dotDir, loggerQueue, false));
        if (modularJava) {
            tasks.add(new ArchiveDotTask(dotDir, loggerQueue, true));
        }
        // Dot files are produced for scanPath into outPath before collectVulnerabilities maps
        // them.
        new DotTaskRunner(Lists.newArrayList(tasks), loggerQueue, config.analysisDone).run(outPath, scanPath);
        logger.log(":dot files :" + dotDir.listFiles().length);
        // The project directory serves as vulPath for the path mapping.
        return collectVulnerabilities(dotFiles, getProjectDir(), jarToDepPathMap);
    }

    @Override
    public final Map<ModuleNode, Set<String>> collectVulnerabilities(DotFiles dotFiles, String vulPath, Map<Path,String> jarToDepPathMap) {
        // Returns the ModuleNode mapping that PathIndex builds from the dot files and the
        // jar-to-dependency map.
        return PathIndex.applyPathMapping(vulPath, dotFiles,jarToDepPathMap);
    }

    @SneakyThrows
    @Override
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeElement(AnalysisLibVulnerableElement library, int size, float current, String entry) {
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The per-thread missing-target flag is reset, so a flag left by an earlier element on
        // this thread does not leak into this one.
        MissingTargetFlags.setFlag(Thread.currentThread().getName(), false);
        // Progress is current/size*100; element 3 of 12 reports 25.0.
        listener.updateProgress(config.analysisDone, current / size * 100.0, 5);
        // One entry class per call, so the cache key is its JSON array, such as ["com.A"].
        Set<String> entryClasses = Collections.singleton(entry);
        Set<Map<String, Set<AnalysisVulnerableElement>>> results = new HashSet<>();
        logger.safeLogInfo(entryClasses, ":try to build callGraph for setOfEntryClass:");
        File scopeFile = new File(getScopeFilePath());
        LoggerQueueSingleton loggerQueue = LoggerQueueSingleton.getInstance();
        // These asserts fire only with -ea; they expect resolveElements to have set the scope and
        // hierarchy.
        assert callGraphBuilder.scope != null;
        assert callGraphBuilder.classHierarchy != null;
        assert scopeFile.exists();
        // call graphs are cached per set of entry classes
        String cacheKey = new Gson().toJson(entryClasses);
        CallGraph callGraph;
        // On a cache hit, the stored missing-target state is copied back into this thread's flag
        // so the check below still sees it.
        if (callGraphBuilder.callGraphs.containsKey(cacheKey)) {
            if (callGraphBuilder.graphsWithMissingTargets.containsKey(cacheKey) && callGraphBuilder.graphsWithMissingTargets.get(cacheKey)) {
                MissingTargetFlags.setFlag(Thread.currentThread().getName(), true);
            }
            callGraph = callGraphBuilder.callGraphs.get(cacheKey);
        } else {
            // Entry points are tried three ways: on the current hierarchy, again after resetting
            // the scope to the scope file, then with the extra true argument; if all three find
            // none, EUA147 is logged and an exception thrown.
            Collection entryPoints = callGraphBuilder.collectEntryPoints(callGraphBuilder.classHierarchy, entryClasses);
            if (entryPoints == null || entryPoints.isEmpty()) {
                callGraphBuilder.setScope(scopeFile.getCanonicalPath());
                entryPoints = callGraphBuilder.collectEntryPoints(callGraphBuilder.classHierarchy, entryClasses);
                if (entryPoints == null || entryPoints.isEmpty()) {
                    entryPoints = callGraphBuilder.collectEntryPoints(callGraphBuilder.classHierarchy, entryClasses, true);
                }
                if (entryPoints == null || entryPoints.isEmpty()) {
                    loggerQueue.error(MessageCode.EUA147, "", "");
                    loggerQueue.log(": failed to load entryClasses class: " + entryClasses.toString());
                    throw new AnalysisException(": failed to load entryClasses class: " + entryClasses.toString());
                }
            }
            // Building the graph may set this thread's missing-target flag, which is read just
            // after.
            callGraph = callGraphBuilder.buildCallGraph(callGraphBuilder.scope, callGraphBuilder.classHierarchy, entryPoints);
            // The graph is cached before the flag check, so graphsWithMissingTargets is recorded alongside it.
            callGraphBuilder.callGraphs.put(cacheKey, callGraph);
            if (MissingTargetFlags.isFlagged(Thread.currentThread().getName())) {
                callGraphBuilder.graphsWithMissingTargets.put(cacheKey, true);
            }
        }
        if (callGraph != null) {
            logger.safeLogInfo(entryClasses,":done callGraph for  setOfEntryClass:");
            // Gives names such as out/call_graph_V1_com.A .dot, with a space before .dot.
            String dotFileName = config.outputDir + File.separator +  "call_graph_" + library.getVulnerability() + "_" + entryClasses.iterator().next() + " .dot";
            // The dot graph is written only when config.analysisDone is true.
            if (config.analysisDone)
                CallGraphBuilder.writeDotGraph(callGraph, dotFileName);
            // extraEntries holds the node types merged by runCallGraphAnalysis.
            ElementMapper mapper = new ElementMapper(extraEntries);
            VulnerabilityAggregate vulnerabilityAggregate = mapper.map(callGraph, library);
            results.add(vulnerabilityAggregate.getSha1ToVulnerableElements());
        }
        boolean findTarget = false;
        // results holds at most one map, so findTarget reflects that single map.
        for (Map<String, Set<AnalysisVulnerableElement>> partialResult : results) {
            result.append(partialResult);
            List<AnalysisVulnerableElement> elements = partialResult.values().stream().flatMap(e -> e.stream()).collect(Collectors.toList());
            findTarget = elements.stream().anyMatch(d -> !d.getVulnerableTraces().isEmpty());
        }
        // No trace together with a missing target is thrown as an error rather than returned as a
        // negative result.
        if(!findTarget) {
            if (MissingTargetFlags.isFlagged(Thread.currentThread().getName())) {
                throw new AnalysisException("missing target in callGraph");
            }
        }
        return new Pair<>(result, findTarget);
    }

    @Override
    public final  Pair<Path, Boolean> resolveArchive(String libPath, Map<Path, String> jarToDepPathMap, ClassNameSet lookup) {
        File file = Utils.toCanonicalFile(libPath);
        Path workingDir = Paths.get(config.outputDir);
        // Files whose archive type is ear get an EarResolver; all others get a JarResolver.
        archiveResolver = ArchiveTypes.archiveTypeOf(file.getName()).equals("ear") ?
                new EarResolver(file, workingDir, lookup) :
                new JarResolver(file, workingDir, true,lookup);
        // The resolver stays in archiveResolver for extractApplication.
        return archiveResolver.resolve(jarToDepPathMap);
    }

    @Override
    protected final Set<String> flattenValues(Map<ModuleNode, Set<String>> graph){
        // Merges all module sets into one; duplicate names collapse.
        return graph.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    }


    @Override
    protected final void awaitTask(Future<Boolean> job) {}

    @Override
    protected final void shutdownExecutor(ExecutorService executor, String archivePath) {
        // shutdown accepts no new tasks but does not wait for running ones.
        executor.shutdown();
    }

    @Override
    protected final boolean isDependencyIncluded(AnalysisVulnerabilityElements vulns, String archiveName, DependencyInfo dependency, boolean debug) {
        boolean included = super.isDependencyIncluded(vulns,archiveName,dependency,debug);
        // Runtime-scoped dependencies count only in debug mode; an included runtime dependency
        // with debug false is left out.
        boolean runtime = dependency.getScope() != null && dependency.getScope().equals("runtime");
        if (runtime) {
            return included && debug;
        }
        return included;
    }

}
