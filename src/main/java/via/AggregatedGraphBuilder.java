/*
 * Merges the .dot call graphs in one directory into a single reversed graph, then walks that graph
 * from vulnerable classes toward their callers to find application entry points. findAppEntries
 * loads the directory once through loadDotGraphs. That load fills graphsByFile, reverseGraph,
 * invocationTypes, appVertices, dependencies and unknownSourceRefs, and writes the merged graph
 * back out as DOT. collectAppEntries then runs a breadth-first search over reverseGraph, asking
 * entryChecker about application and framework vertices and recording a depth for each signature.
 * An instance is tied to the first DOT directory it is given.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.graph.DefaultEdge;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;

public class AggregatedGraphBuilder implements DotGraphProvider {
    private static final ViaLogger logger;
    /**
     * Keyed by absolute file, so each DOT file is parsed at most once.
     */
    private final Map<File, DependencyGraph> graphsByFile;
    /**
     * Vertices are signatures cut at their first parenthesis, and edges run from callee to caller,
     * so outgoing edges lead to callers.
     */
    private DependencyGraph reverseGraph;
    /**
     * Maps each stripped signature to FRAMEWORK, APPLICATION or EXTENSION. When a signature occurs
     * in several files, the last file processed in graphsByFile's hash order decides its type.
     */
    private final Map<String, InvocationType> invocationTypes;
    /**
     * Forward view of the kept edges: each caller signature maps to the set of its callee
     * signatures.
     */
    private Map<String, Set<String>> dependencies;
    /**
     * Holds only vertices classified APPLICATION or FRAMEWORK. Only at these does the search
     * consult entryChecker and record depths.
     */
    private final Set<GraphNode> appVertices;
    /**
     * For each DOT file, the distinct '(not found)' targets it references, so each one is logged
     * only once.
     */
    private final Map<File, Set<GraphNode>> unknownSourceRefs;
    private final EntryFilter entryChecker;
    /**
     * Set by the first findAppEntries call and fixed from then on.
     */
    private File dotDir;
    private AnalysisConfig settings;
    /**
     * Read only while the graphs load, so a different appName passed on a later call does not
     * change the classification.
     */
    private String appName;
    /**
     * Not assigned by the constructor, but collectAppEntries writes into it when it reaches an
     * application or framework vertex, so it must be assigned before then. Values count hops from
     * the first such caller, starting at 0.
     */
    Map<String, Integer> depths;

    public AggregatedGraphBuilder(EntryFilter checker, AnalysisConfig settings) {
        this.entryChecker = checker;
        this.settings = settings;
        this.graphsByFile = new HashMap<>();
        this.reverseGraph = new DependencyGraph(DefaultEdge.class);
        this.invocationTypes = new HashMap<>();
        this.dependencies = new HashMap<>();
        this.appVertices = new HashSet<>();
        this.unknownSourceRefs = new HashMap<>();
    }

    @Override
    public final Map<String, InvocationType> getInvocationTypes() {
        return this.invocationTypes;
    }

    @Override
    public final Map<String, Set<String>> getDependencies() {
        return this.dependencies;
    }

    @Override
    public Set<String> findAppEntries(String appName, Set<String> vulnClasses, String dotDirPath,
                                      DotGraphIO graphIO, AnalysisOptions options)
            throws DotGraphException {
        this.appName = appName;
        File absoluteDotDir = new File(dotDirPath).getAbsoluteFile();
        // The first call fixes the directory and builds the graphs. Later calls with the same
        // absolute path reuse them, and a different path is rejected because the loaded state
        // cannot be reset.
        if (this.dotDir == null) {
            this.dotDir = absoluteDotDir;
            this.loadDotGraphs(absoluteDotDir);
        } else if (!this.dotDir.equals(absoluteDotDir)) {
            throw new DotGraphException("Unsupported state. This instance can't be reused with different DOT directories.");
        }

        return this.collectAppEntries(vulnClasses);
    }

    /**
     * Breadth-first search from the vulnerable classes along reverseGraph's callee-to-caller
     * edges. Vertices that are not application or framework are always passed through. At
     * application or framework vertices, entryChecker decides both whether the vertex is an entry
     * and whether the search continues past it. Classes absent from the graph are logged and
     * ignored, so if none are present the result is empty.
     */
    private Set<String> collectAppEntries(Set<String> initialClasses) {
        logger.debug("Getting app entries for " + initialClasses);
        Set<GraphNode> roots = new HashSet<>();
        for (String className : initialClasses) {
            GraphNode node = this.reverseGraph.findVertex(className);
            if (node != null) {
                roots.add(node);
                continue;
            }
            logger.debug("Vulnerable class not found in aggregated reverse dot graph: " + className);
        }

        Set<GraphNode> entryNodes = new HashSet<>();
        // Roots start out marked as visited, so a cycle leading back to them does not queue them
        // again.
        Set<GraphNode> visited = new HashSet<>(roots);
        Queue<GraphNode> queue = new ArrayDeque<>(roots);
        while (!queue.isEmpty()) {
            GraphNode current = queue.poll();
            Set<GraphNode> neighbors = this.reverseGraph.outgoingEdgesOf(current)
                    .stream()
                    .map(this.reverseGraph::getEdgeTarget)
                    .collect(Collectors.toSet());
            Iterator<GraphNode> it = neighbors.iterator();
            while (it.hasNext()) {
                boolean skipEnqueue;
                GraphNode next = it.next();
                // The depth is written every time a vertex is reached, even if it was already
                // visited, so a later path overwrites the earlier value. Example: root V has no
                // depth, so its caller A gets 0, and A's caller B then gets 1.
                if (this.appVertices.contains(next)) {
                    String currentNodeSignature = current.getSignature();
                    String nextNodeSignature = next.getSignature();
                    if (!depths.containsKey(currentNodeSignature)) {
                        depths.put(nextNodeSignature, 0);
                    } else {
                        depths.put(nextNodeSignature, depths.get(currentNodeSignature) + 1);
                    }
                    // A vertex can be recorded as an entry and still be searched past if
                    // shouldTraverse also allows it.
                    if (this.entryChecker.isEntry(nextNodeSignature)) {
                        entryNodes.add(next);
                    }
                    skipEnqueue = !this.entryChecker.shouldTraverse(nextNodeSignature);
                } else {
                    skipEnqueue = false;
                }
                if (skipEnqueue) continue;
                AggregatedGraphBuilder.enqueueUnvisited(visited, queue, next);
            }
        }
        Set<String> entryStrings = entryNodes.stream()
                .map(GraphNode::getSignature)
                .collect(Collectors.toSet());
        logger.debug("Found the following app entries: " + entryStrings);
        return entryStrings;
    }

    /**
     * A node is marked visited when it is queued rather than when it is polled, so it enters the
     * queue at most once.
     */
    private static void enqueueUnvisited(Set<GraphNode> visited, Queue<GraphNode> queue, GraphNode node) {
        if (!visited.contains(node)) {
            queue.add(node);
            visited.add(node);
        }
    }

    /**
     * Builds the aggregated state in three passes that must run in this order. First it parses
     * each .dot file. Next it adds as vertices, and classifies, the nodes that have outgoing edges
     * in their own file. Last it adds the edges whose two ends both became vertices. A directory
     * that cannot be listed, or that is empty, raises DotGraphException.
     */
    private void loadDotGraphs(File dotDir) throws DotGraphException {
        logger.debug("Building aggregated dot-graph for " + dotDir);
        File[] files = dotDir.listFiles();
        if (files == null || files.length == 0) {
            logger.error(MessageCode.EUA030, "", "Invalid dot dir");
            throw new DotGraphException("Invalid dot dir " + dotDir);
        }
        // summary.dot is skipped only by its exact name, while the extension test ignores case.
        Iterator<File> iterator = Arrays.stream(files).filter(this::isDotFile).filter(f -> !f.getName().equals("summary.dot")).collect(Collectors.toList()).iterator();
        while (iterator.hasNext()) {
            File dotFile = iterator.next().getAbsoluteFile();
            if (this.graphsByFile.containsKey(dotFile)) {
                logger.warn("Already read dot file " + dotFile);
                continue;
            }
            DependencyGraph dependencyGraph = AggregatedGraphBuilder.readDotGraph(dotFile);
            this.graphsByFile.put(dotFile, dependencyGraph);
        }
        for (Map.Entry<File, DependencyGraph> entry : this.graphsByFile.entrySet()) {
            File dotFile = entry.getKey();
            DependencyGraph graph = entry.getValue();
            // Only nodes that call something in their own file become vertices. A callee that is
            // never a caller in any file is left out, and edges to it are dropped in the next
            // pass.
            Set<GraphNode> internalInvocations = graph.vertexSet().stream()
                    .filter(n -> !graph.outgoingEdgesOf(n).isEmpty())
                    .collect(Collectors.toSet());
            for (GraphNode node : internalInvocations) {
                GraphNode clean = AggregatedGraphBuilder.stripSignature(node);
                this.reverseGraph.addNode(clean);
                // The framework check takes precedence. Otherwise a file whose name contains
                // appName marks the node APPLICATION, and any other file marks it EXTENSION.
                InvocationType fileInvocationType = AnalysisUtils.isFrameworkMethod(clean.getSignature()) ? InvocationType.FRAMEWORK : (dotFile.getName().contains(this.appName) ? InvocationType.APPLICATION : InvocationType.EXTENSION);
                this.invocationTypes.put(clean.getSignature(), fileInvocationType);
                if (fileInvocationType != InvocationType.APPLICATION && fileInvocationType != InvocationType.FRAMEWORK) continue;
                this.appVertices.add(clean);
            }
        }
        for (Map.Entry<File, DependencyGraph> entry : this.graphsByFile.entrySet()) {
            Set<DefaultEdge> edges = entry.getValue().edgeSet();
            for (DefaultEdge edge : edges) {
                GraphNode target = entry.getValue().getEdgeTarget(edge);
                GraphNode source = entry.getValue().getEdgeSource(edge);
                // Targets marked '(not found)' are never added as edges. Set.add returns true only
                // for a new target, so the warning appears once per distinct target per file.
                if (target.getSignature().contains("(not found)")) {
                    File dotFileName = entry.getKey();
                    this.unknownSourceRefs.putIfAbsent(dotFileName, new HashSet<>());
                    if (this.unknownSourceRefs.get(dotFileName).add(target)) {
                        logger.warn(String.format("Dot file %s references a node [%s] with an unknown source jar", dotFileName, target));
                    }
                    continue;
                }
                GraphNode strippedTarget = AggregatedGraphBuilder.stripSignature(target);
                GraphNode strippedSource = AggregatedGraphBuilder.stripSignature(source);
                // Example: for an edge A(x.jar) -> B(y.jar), the edge B -> A is added only if both
                // A and B were kept as vertices in the previous pass.
                boolean bothAreVertices = this.reverseGraph.containsVertex(strippedSource) && this.reverseGraph.containsVertex(strippedTarget);
                if (!bothAreVertices) continue;
                // the aggregated graph stores each edge reversed (target -> source)
                this.reverseGraph.addEdge(strippedTarget, strippedSource);
                // dependencies keeps the original direction, from caller to callees, stored as
                // strings.
                this.dependencies.putIfAbsent(strippedSource.getSignature(), new HashSet<>());
                this.dependencies.get(strippedSource.getSignature()).add(strippedTarget.getSignature());
            }
        }
        // The merged graph is written to aggregated_reverse/<outputName>.dot under the DOT
        // directory. listFiles does not descend into that folder, so the output is not read back
        // as input.
        File outputFolder = new File(dotDir, "aggregated_reverse");
        outputFolder.mkdirs();
        String filePath = FileUtils2.resolvePath(new File(outputFolder, this.settings.outputName + ".dot"));
        new DotGraphIO();
        DotGraphIO.writeGraph(filePath, this.reverseGraph);
        logger.debug("Finished building aggregated dot-graph for " + dotDir);
    }

    /**
     * Cuts a signature at its first parenthesis and trims it, keeping origin: 'a.B.m (lib.jar)'
     * becomes 'a.B.m'. A signature without a parenthesis returns the same node object.
     */
    private static GraphNode stripSignature(GraphNode node) {
        String cleanSig;
        String sig = node.getSignature();
        if (sig.contains("(")) {
            int idx = sig.indexOf("(");
            cleanSig = sig.substring(0, idx).trim();
            return new GraphNode(cleanSig, node.origin);
        }
        return node;
    }

    /**
     * Logs the reader's IOException and rethrows it as DotGraphException, so one unreadable file
     * aborts the whole load.
     */
    private static DependencyGraph readDotGraph(File dotFile) throws DotGraphException {
        try {
            return DotGraphIO.readGraph(dotFile.toString());
        }
        catch (IOException e) {
            String message = "Failed reading dot " + dotFile;
            logger.error(MessageCode.EUA030, "", message);
            throw new DotGraphException(message);
        }
    }

    /**
     * Locale.ROOT keeps the case-insensitive '.dot' match independent of the default locale.
     */
    private boolean isDotFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".dot");
    }

    static {
        logger = ViaLogger.getInstance();
    }

}
