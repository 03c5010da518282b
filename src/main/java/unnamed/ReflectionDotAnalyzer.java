/*
 * Finds classes reached through reflection in per-jar dependency graphs read from dot files, and
 * adds them to those graphs. analyze repeatedly scans each analyzable graph file that mentions
 * java.lang.reflect. processGraph collects constructors called by nodes that also use reflection,
 * expands them to subtypes, and records site-to-target edges. While new classes turn up, runJdeps
 * generates graphs for them and links each target to its classpath jar. Finally the edges are
 * copied into reflectionDependencies and written into the graphs.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import com.ibm.wala.ipa.cha.IClassHierarchy;
import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ReflectionDotAnalyzer {

    private final LoggerQueueSingleton logger =  LoggerQueueSingleton.getInstance();

    private String projectDir;
    private DotFiles graphStore;
    private File reflectionDotDir;
    private String classPath;
    private TempClasspathRunner jdepsRunner;
    /**
     * Maps each reflection site to the classes found reachable from it; accumulated over all
     * graphs and rounds.
     */
    private Map<ClassRef, Set<ClassRef>> reflectionEdges = new HashMap<>();
    /**
     * Set by any failing step; analyze returns it, so true means the result is incomplete.
     */
    private boolean failed;

    /**
     * Lookup cache keyed first by the graph's hash code as a string, then by class name; filled
     * only by searchVertex.
     */
    private Map<String, Map<String, DotNode>> vertexCache = new HashMap<>();
    public Set<String> compoundClasses;
    /**
     * Never cleared, so each runJdeps call processes every class discovered so far, not only the
     * latest round's.
     */
    private Set<String> newlyFoundClasses;
    private SubtypeFinder subtypeFinder;

    public Map<String, Set<String>> reflectionDependencies;

    public ReflectionDotAnalyzer(String projectDir, String classPath, File reflectionDirSrc, IClassHierarchy classHierarchy, DotFiles graphStore) {
        this.failed = false;
        this.newlyFoundClasses = new HashSet<>();
        this.reflectionDependencies = new HashMap<>();
        this.projectDir = projectDir;
        this.graphStore = graphStore;
        this.classPath = classPath;
        // jdeps output goes to a reflection_dots subdirectory; the result of mkdir is ignored, so
        // an existing directory is simply reused.
        reflectionDotDir = new File(reflectionDirSrc.getPath() + File.separator + "reflection_dots");
        reflectionDotDir.mkdir();
        jdepsRunner = new TempClasspathRunner(this.reflectionDotDir, logger, false);
        subtypeFinder = new SubtypeFinder(classHierarchy);
    }

    public final boolean analyze() {
        Map<String, ClassRef> unguardedCallers = new HashMap<>();
        Map<String, ClassRef> newClasses = new HashMap<>();
        Map<ClassRef, Set<ClassRef>> allReflectionEdges;
        boolean newClassesFound;

        allReflectionEdges = new HashMap<>();

        compoundClasses = new HashSet<>();

        // run through the dot files until no new classes are found
        while (true) {
            newClassesFound = false;
            for (String key : graphStore.graphs.keySet()) {
                if (isAnalyzable(key)) {
                    // The raw text is checked first, so graphs without any reflection reference
                    // are never parsed.
                    if (fileContains(key, "java.lang.reflect")) {
                        newClassesFound |= processGraph(unguardedCallers, newClasses, key);
                    }
                }
            }
            if (newClassesFound) {
                runJdeps();
            } else {
                break;
            }
            // unguardedCallers is kept across rounds so constructors already handled are not
            // counted again, while newClasses starts empty each round.
            newClasses = new HashMap<>();
        }

        // Collapses the ClassRef-keyed edges to class-name sets, merging the targets of sites that
        // share a class name.
        this.reflectionEdges.forEach((cls, edg) -> {
            this.reflectionDependencies.putIfAbsent(cls.className(), new HashSet<>());
            this.reflectionDependencies.get(cls.className()).addAll(edg.stream().map(ClassRef::className).collect(Collectors.toList()));
        });

        allReflectionEdges.putAll(this.reflectionEdges);

        this.extendGraphs(allReflectionEdges);

        new File(graphStore.outputDir + File.separator + File.separator + "compound_reflection_jar.dot").delete();
        // The returned flag is true on failure, not on success.
        return failed;
    }

    /**
     * SneakyThrows lets a FileNotFoundException from Scanner escape unchecked; the scan stops at
     * the first line containing the text.
     */
    @SneakyThrows
    private static boolean fileContains(String filePath, String str) {
        File file = new File(filePath);
        try (Scanner scanner = new Scanner(file)) {

            while (scanner.hasNextLine())
            {
                String line = scanner.nextLine();
                if (line.contains(str)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs jdeps over the discovered classes in batches that keep the command under 8000
     * characters. After each batch it reloads the produced graphs into graphStore, sets the graph
     * path of matching reflection targets, and empties the output directory. Any exception ends
     * the run, is logged and sets failed.
     */
    private void runJdeps() {
        try {
            int cmdLength;
            Queue<String> classesToCheck = new LinkedList<>(this.newlyFoundClasses);
            List<String> jdepClasses;
            cmdLength = this.jdepsRunner.measureCommandLength(this.classPath);
            while (!classesToCheck.isEmpty()) {
                int tempLen = cmdLength;
                int classLen;
                jdepClasses = new LinkedList<>();
                // The first class's length counts one extra character for its separator, later
                // ones do not. Example: with a base length of 7900 and 50-character names, the
                // first fits (7951) but the second gives 8001, so each batch holds one class.
                classLen = classesToCheck.peek().length() + 1;
                while (tempLen + classLen < 8000) {
                    jdepClasses.add(classesToCheck.poll());
                    tempLen += classLen;
                    if (classesToCheck.isEmpty()) {
                        break;
                    }
                    classLen = classesToCheck.peek().length();
                }

                // An empty batch means even a single class exceeds the limit; without this check
                // the outer loop would never make progress.
                if (jdepClasses.size() == 0 || cmdLength > 8000) {
                    throw new JdepsException("jdeps command is too long, cannot run jdeps for classes");
                }

                jdepsRunner.execute(this.classPath, jdepClasses);
                // Only analyzable files are loaded from jdeps' working directory, so runtime,
                // summary and jmod graphs are skipped.
                graphStore.updateFromDirectory(jdepsRunner.getWorkingDirectory().toString(), this::isAnalyzable);

                assignDotNames(edgesForClasses(jdepClasses));

                // Emptying the directory after each batch means the next update sees only that
                // batch's output.
                FileUtils.cleanDirectory(this.reflectionDotDir);
            }
        } catch (Exception e) {
            logger.log(": running jdeps and updating dots failed: " + e.getMessage());
            this.failed = true;
        }
    }

    /**
     * For each graph node whose name equals a pending target's class name, sets the target's
     * graphPath to the matching classpath entry, or null if none matches. The target is then
     * dropped from the list so it is assigned at most once.
     */
    private void assignDotNames(List<ClassRef> edges) {
        String[] classPaths = this.classPath.split(File.pathSeparator);
        List<String> paths = Arrays.asList(classPaths);
        for (Map.Entry<String, DefaultDirectedGraph<DotNode, DefaultEdge>> entry : graphStore.graphs.entrySet()) {
            for (DotNode n : entry.getValue().vertexSet()) {
                ClassRef foundRef = null;
                for (ClassRef edge : edges) {
                    if (n.getName().equals(edge.className())) {
                        foundRef = edge;

                        String key = entry.getKey();

                        // Example: "/out/lib-1.0.jar.dot" becomes "lib-1.0.jar", which is then
                        // matched against the file names of the classpath entries.
                        key = key.replace(".dot", "");
                        String jarName = new File(key).getName();

                        edge.graphPath = findPathEntry(jarName, paths);
                        break;
                    }
                }
                if (foundRef != null) {
                    // Removing after the inner loop avoids changing the list while iterating over
                    // it.
                    edges.remove(foundRef);
                }
            }
        }

    }

    /**
     * Returns the first entry whose file name is the jar name, or null if none match.
     */
    private static String findPathEntry(String jar, List<String> pathEntries) {
        for (String item : pathEntries) {
            // Only file names are compared, so entries with the same jar name in different
            // directories resolve to the first one listed.
            if (new File(item).getName().equals(jar)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the reflection targets among the given class names whose graph, found from their
     * graphPath, has no node with their class name, or whose graph cannot be found.
     */
    private List<ClassRef> edgesForClasses(List<String> classNames) {
        // Targets are gathered from every site, so a class reached from several sites can appear
        // more than once.
        List<ClassRef> edges = new LinkedList<>(this.reflectionEdges.values().stream().flatMap(Collection::stream).filter(cref -> classNames.contains(cref.className())).collect(Collectors.toList()));
        List<ClassRef> filtered = new LinkedList<>();
        DefaultDirectedGraph<DotNode, DefaultEdge> graph;
        for (ClassRef edge : edges) {
            graph = loadGraph(edge.graphPath);
            if (graph != null) {
                List<String> nodeNames = graph.vertexSet().stream().map(DotNode::getName).collect(Collectors.toList());
                if (nodeNames.stream().noneMatch(n -> n.equals(edge.className()))) {
                    filtered.add(edge);
                }
            } else {
                filtered.add(edge);
            }
        }
        return filtered;
    }

    private boolean isAnalyzable(String fpath) {
        // Excludes runtime-jar, summary and jmod graphs by file-name suffix.
        return !(fpath.endsWith("rt.jar.dot") || fpath.endsWith("summary.dot") || fpath.endsWith("jmod.dot"));
    }

    // returns true if new classes were found while processing the graph
    private boolean processGraph(Map<String, ClassRef> previouslyCalculated, Map<String, ClassRef> constructed, String key) {
        DefaultDirectedGraph<DotNode, DefaultEdge> ret = null;
        try {
            ret = graphStore.loadGraph(key);
        }
        catch (Exception e) {
            // a failed load is reported by the null check below
        }

        if (ret == null) {
            logger.log("failed to load graph for " + key);
            failed = true;
            return false;
        }

        DefaultDirectedGraph<DotNode, DefaultEdge> finalRet = ret;

        // Each edge is visited once. A node joins callingReflection when it has both an edge to a
        // method-like target (name with a parenthesis, outside rt.jar) and an edge to
        // java.lang.reflect. The cross-checks in both branches catch it whichever edge comes
        // first.
        Set<DotNode> reflectionCalls = new HashSet<>();
        Set<DotNode> calls = new HashSet<>();
        Set<DotNode> callingReflection = new HashSet<>();
        Map<DotNode, Set<DotNode>> reflectionCallees = new HashMap<>();
        ret.vertexSet().stream().
                map(DotNode::getOutgoingEdges).
                flatMap(Collection::stream).
                forEach(e -> {
                    DotNode src = finalRet.getEdgeSource(e);
                    DotNode tgt = finalRet.getEdgeTarget(e);
                    String tgtName = tgt.getName();
                    if (tgtName.contains("(") && !tgtName.contains("rt.jar")) {
                        calls.add(src);
                        reflectionCallees.putIfAbsent(src, new HashSet<>());
                        reflectionCallees.get(src).add(tgt);
                        if (reflectionCalls.contains(src)) {
                            callingReflection.add(src);
                        }
                    }
                    if (tgtName.contains("java.lang.reflect")) {
                        reflectionCalls.add(src);
                        if (calls.contains(src)) {
                            callingReflection.add(src);
                        }
                    }
                });

        // These names accumulate across all graphs and rounds.
        compoundClasses.addAll(callingReflection.stream().map(DotNode::getName).collect(Collectors.toList()));

        // The constructor candidates are all method-like callees of the nodes that also call
        // reflection.
        Set<DotNode> reflectionConstructed = reflectionCallees.entrySet().stream().filter(e -> callingReflection.contains(e.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());

        Map<String, ClassRef> recentlyCalculated= new HashMap<>();
        reflectionConstructed.forEach(n-> {
            String name = n.getName();
            String constructedClassName = DotFiles.stripSpecialChars(name);
            String cleaned = DotFiles.stripParams(name).trim();
            // The name with its parameters stripped is the key that prevents the same constructor
            // from being handled again in later rounds.
            if (!previouslyCalculated.containsKey(cleaned)) {      // don't re-calculate constructors we've already calculated
                if (constructedClassName.contains("(")) {
                    // keep only the text inside the parentheses
                    constructedClassName = constructedClassName.substring(constructedClassName.indexOf("(") + 1, constructedClassName.length() - 1);
                }
                ClassRef cls = new ClassRef(constructedClassName, cleaned);
                previouslyCalculated.put(cleaned, cls);
                recentlyCalculated.put(constructedClassName, cls);
            }
        });

        Set<ClassRef> refs =
                new HashSet<>();

        // Only the constructors first seen in this call are expanded to subtypes.
        Map<ClassRef, Set<ClassRef>> newEdges = subtypeFinder.find(new ArrayList<>(recentlyCalculated.values()), Collections.singleton("eua-compound-jar"));
        newEdges.values().forEach(refs::addAll);
        // Edges are merged into reflectionEdges rather than replacing earlier sets for the same
        // site.
        newEdges.forEach((k, v)-> {this.reflectionEdges.putIfAbsent(k, new HashSet<>()); this.reflectionEdges.get(k).addAll(v);});

        // The size is taken after the constructors were added, so only subtype results not yet
        // known count as new. Each of these is also queued for jdeps.
        int beforeSize = previouslyCalculated.size();
        refs.stream().filter(ref -> !previouslyCalculated.containsKey(ref.className())).forEach(ref -> {
            constructed.put(ref.className(), ref);
            previouslyCalculated.put(ref.className(), ref);
            newlyFoundClasses.add(ref.className());
        });

        return previouslyCalculated.size() != beforeSize; // new classes found
    }

    @SneakyThrows
    private void extendGraphs(Map<ClassRef, Set<ClassRef>> reflectionSites) {
        Set<DefaultDirectedGraph<DotNode, DefaultEdge>> modifiedGraphs = new HashSet<>();

        for (Map.Entry<ClassRef, Set<ClassRef>> reflectionSiteEntry : reflectionSites.entrySet()) {
            ClassRef reflectionSite = reflectionSiteEntry.getKey();
            Set<ClassRef> reflectionTargets = reflectionSiteEntry.getValue();

            String siteGraphPath = reflectionSite.graphPath;
            DefaultDirectedGraph<DotNode, DefaultEdge> siteGraph = loadGraph(siteGraphPath);
            modifiedGraphs.add(siteGraph);
            Optional<DotNode> siteGraphNode = findVertex(siteGraph, reflectionSite.className());

            // A site node that its graph lacks, or whose graph is not loaded, is reported as missing.
            if (!siteGraphNode.isPresent()) {
                reportMissingNode(siteGraphPath, reflectionSite);
                continue;
            }

            for (ClassRef target : reflectionTargets) {
                if (target.label().equals(reflectionSite.label())) {
                    // target has the same label as the site
                    DefaultDirectedGraph<DotNode, DefaultEdge> targetGraph = loadGraph(target.graphPath);

                    Optional<DotNode> targetGraphNode = findVertex(targetGraph, target.className());
                    if (targetGraphNode.isPresent()) {
                        DotNode tgtNode = targetGraphNode.get();
                        // The edge is added to targetGraph, so the site node must already be one
                        // of its vertices, since JGraphT rejects edges between unknown vertices.
                        if (!targetGraph.containsVertex(siteGraphNode.get())) {
                            reportMissingNode(siteGraphPath, reflectionSite);
                            continue;
                        }
                        targetGraph.addEdge(siteGraphNode.get(), tgtNode);
                    } else {
                        reportMissingNode(siteGraphPath, target);
                        continue;
                    }
                } else {
                    // add it to our own graph
                    DefaultDirectedGraph<DotNode, DefaultEdge> g = siteGraphNode.get().graph;
                    DotNode added = new DotNode(target.className() + " (" + target.label() + ")", g);
                    g.addVertex(added);
                    g.addEdge(siteGraphNode.get(), added);
                }
            }
        }

        graphStore.writeGraphs(modifiedGraphs);
    }

    private void reportMissingNode(String sourceGraphPath, ClassRef target) {
        LoggerQueueSingleton.getInstance().log("Error in extendDotGraph: cant find node " + target.className() + " in graph " + sourceGraphPath);
        failed = true;
    }

    /**
     * Only successful lookups are cached, so a class that is not found is searched for again on
     * the next call.
     */
    private Optional<DotNode> findVertex(DefaultDirectedGraph<DotNode, DefaultEdge> graph, String className) {
        DotNode candidate = null;
        if (graph != null) {
            String graphName = String.valueOf(graph.hashCode());
            vertexCache.putIfAbsent(graphName, new HashMap<>());
            Map<String, DotNode> m = vertexCache.get(graphName);
            if (m.containsKey(className)) {
                candidate = m.get(className);
            } else {
                candidate = searchVertex(m, className, graph);
            }
        }
        return Optional.ofNullable(candidate);
    }

    /**
     * Queues every vertex and then their outgoing-edge targets, comparing each distinct name once
     * and stopping at the first exact match, which is stored in m.
     */
    private static DotNode searchVertex(Map<String, DotNode> m, String className, DefaultDirectedGraph<DotNode, DefaultEdge> graph) {
        DotNode candidate = null;
        Set<String> searched = new HashSet<>();
        Queue<DotNode> nodes = new LinkedList<>(graph.vertexSet());
        while (!nodes.isEmpty()) {
            DotNode n = nodes.poll();
            String nodeName = n.getName();
            if (searched.contains(nodeName)) {
                continue;
            }
            if (nodeName.equals(className)) {
                candidate = n;
                m.put(className, candidate);
                break;
            }
            searched.add(nodeName);
            for (DefaultEdge e : n.getOutgoingEdges()) {
                DotNode target = n.graph.getEdgeTarget(e);
                nodes.add(target);
            }
        }
        return candidate;
    }

    /**
     * Resolves a path to a loaded graph. An existing .dot file is looked up as is. Another
     * existing file is mapped to its name plus .dot under outputDir, for example "/lib/a.jar" to
     * outputDir/a.jar.dot, with doubled separators collapsed. A missing path goes to findGraph.
     * The result may be null when no graph is stored under the key.
     */
    private DefaultDirectedGraph<DotNode, DefaultEdge> loadGraph(String siteGraphPath) {

        DefaultDirectedGraph<DotNode, DefaultEdge> siteGraph;
        if (new File(siteGraphPath).exists()) {
            if (siteGraphPath.endsWith(".dot")) {
                siteGraph = graphStore.graphs.get(siteGraphPath);
            } else {
                siteGraphPath = graphStore.outputDir + File.separator + new File(siteGraphPath).getName() + ".dot";
                siteGraphPath = siteGraphPath.replace("\\\\", "\\").replace("//", "/");
                siteGraph = graphStore.graphs.get(siteGraphPath);
            }
        } else {
            siteGraph = graphStore.findGraph(siteGraphPath);
        }
        return siteGraph;
    }
}
