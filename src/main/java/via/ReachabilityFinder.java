/*
 * Finds the entry points through which code reaches a library's vulnerable classes by walking
 * outward through the loaded DOT graphs, one graph file at a time. collectEntries maps each
 * vulnerable class to the graphs that contain it and precomputes reachableNames on the aggregated
 * graph. It then hands the map to findEntries. In each round, findEntries looks up dependent graph
 * files, groups their callers by PackageKey and checks reachability inside each graph. Callers in
 * a graph whose name matches the library become entries; the rest are queued for the next round.
 * pending remembers the queued name-graph pairs so the worklist ends.
 */
package via;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.DepthFirstIterator;

public final class ReachabilityFinder extends GraphAnalyzer {
    /**
     * Collects every name-graph pair queued in a round of findEntries; pairs found again in later
     * rounds are dropped.
     */
    private final Multimap<String, String> pending;
    /**
     * Replaced on each collectEntries call; it is true when classNameOf of the given name contains
     * libName.
     */
    private Predicate<String> namePredicate;
    private DotGraphIO dotReader;
    /**
     * Computed once per collectEntries call. findDependentClasses follows only dependencies whose
     * names are in this set.
     */
    private Set<String> reachableNames;

    public ReachabilityFinder(Map<String, Set<String>> dependencies, Map<String, Integer> depths, int maxVerticesToTraverse, int maxEdgesToTraverse, EntryFilter entryFilter) {
        super(dependencies, depths, 90000, 200000, entryFilter);
        this.pending = ReachabilityFinder.newSetMultimap();
    }

    @Override
    protected void collectEntries(Set<String> vulnClasses, String appName, String libName, DotGraphIO dotReader, AnalysisOptions options, Set<String> entries) throws IOException, AnalysisException, DotGraphException {
        this.namePredicate = given -> ReachabilityFinder.classNameOf(given).contains(libName);
        this.dotReader = dotReader;
        Multimap<String, String> libEntries = ReachabilityFinder.newSetMultimap();
        // libEntries maps each vulnerable class to every graph name whose graph contains it. A
        // class found in no graph gets no pair and is not searched.
        for (Map.Entry graph : this.dotReader.graphs.entrySet()) {
            String graphName = (String)graph.getKey();
            DependencyGraph dependencyGraph = (DependencyGraph)graph.getValue();
            vulnClasses.stream().filter(dependencyGraph::containsNode).forEach(n -> libEntries.put(n, graphName));
        }
        DependencyGraph aggregatedGraph = this.getAggregatedGraph(this.dotReader);
        EdgeReversedGraph<GraphNode, DefaultEdge> reversedGraph = new EdgeReversedGraph<>(aggregatedGraph);
        // The walk starts from the aggregated-graph vertices named by those graphs' class names
        // and uses reversed edges, with namePredicate applied to each node's signature.
        this.reachableNames = GraphUtils.findReachable(this.findVertices(this.toClassNames(libEntries.values()), aggregatedGraph), reversedGraph, n -> this.namePredicate.test(n.getSignature()));
        entries.addAll(this.findEntries(libEntries));
    }

    /**
     * The multimap is set-valued, so repeated name-graph pairs collapse into one.
     */
    private static SetMultimap<String, String> newSetMultimap() {
        return Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    }

    /**
     * Worklist over rounds, where current maps a name to the graph names it was found in. Each
     * round checks limits, finds the graph files those graphs depend on, and tests reachability
     * inside each caller's graph. Callers found in a graph that matches the library become
     * entries, and the others seed the next round. The loop ends when a round yields no new pairs.
     */
    private Set<String> findEntries(Multimap<String, String> classNameToGraphName) throws IOException, AnalysisException {
        Set<String> entries = new HashSet<String>();
        Multimap<String, String> current = classNameToGraphName;
        while (!current.isEmpty()) {
            this.checkLimits();
            Collection<String> graphNames = current.values();
            Set<String> packageClassNames = this.toClassNames(graphNames);
            Map<PackageKey, Multimap<String, GraphNode>> packageKeyToCallersByPackage = this.groupCallers(this.findDependentClasses(graphNames), packageClassNames);
            Multimap<String, String> next = ReachabilityFinder.newSetMultimap();
            for (PackageKey packageKey : packageKeyToCallersByPackage.keySet()) {
                Multimap<String, GraphNode> packageKeyToCallers = packageKeyToCallersByPackage.get(packageKey);
                Set<String> starts = packageKeyToCallers.keySet();
                Set<GraphNode> deps = new HashSet<GraphNode>(packageKeyToCallers.values());
                DependencyGraph dotGraph = this.dotReader.getGraph(this.toDotPath(packageKey.className));
                Set<String> ends = this.reachableFrom(starts, current.keySet(), dotGraph);
                // Keeps the signatures of dependency nodes whose caller key was among the names
                // the search reached.
                Set<String> directAppEntries = packageKeyToCallers.entries().stream().filter(entry -> ends.contains(entry.getKey())).map(Map.Entry::getValue).map(GraphNode::getSignature).collect(Collectors.toSet());
                boolean isPivotPackage = this.namePredicate.test(packageKey.graphName);
                deps.forEach(dep -> this.recordDependency(isPivotPackage, dep.getSignature()));
                Set<String> nextStarts = directAppEntries;
                // A library graph ends the chain: its callers become results and are not searched
                // further.
                if (isPivotPackage) {
                    entries.addAll(directAppEntries);
                    nextStarts = new HashSet<String>();
                }
                nextStarts.forEach(start -> next.put(start, packageKey.graphName));
            }
            current = next;
            // Multimap.remove(key, value) drops only the exact pairs already in pending. Example:
            // with X->g1 in pending and next holding {X->g1, Y->g2}, only Y->g2 goes on and is
            // added to pending. pending only grows, so a pair queued in one round is never queued
            // again in a later one.
            this.pending.forEach(current::remove);
            this.pending.putAll(current);
        }
        return entries;
    }

    private Set<String> toClassNames(Collection<String> joined) {
        return joined.stream().map(this::toClassName).collect(Collectors.toSet());
    }

    private String toClassName(String joined) {
        return ReachabilityFinder.classNameOf(joined);
    }

    /**
     * Returns canonical DOT paths for the dependency values listed under any target class in
     * dependencies. Values whose class is itself a target, or that are not in reachableNames, are
     * skipped.
     */
    private Set<String> findDependentClasses(Collection<String> graphNames) throws IOException {
        Set<String> targetClassNames = this.toClassNames(graphNames);
        Set<String> dependentClasses = new HashSet<String>();
        for (Map.Entry dep : this.dependencies.entrySet()) {
            String className = (String)dep.getKey();
            if (!targetClassNames.contains(className)) continue;
            Set<String> depClassNames = (Set<String>)dep.getValue();
            for (String depClass : depClassNames) {
                String depClassName = ReachabilityFinder.classNameOf(depClass);
                if (targetClassNames.contains(depClassName) || !this.reachableNames.contains(depClass)) continue;
                dependentClasses.add(this.toDotPath(depClass));
            }
        }
        return dependentClasses;
    }

    /**
     * Depth-first search on the reversed graph, starting at the vertices for the starts parameter.
     * The listener gets a test for membership in ends and a callback that records each traversed
     * pair through recordCall. Each iterator step is charged through countStep, and the stripped
     * signatures of the found nodes are returned. findEntries passes its callers as ends and the
     * current names as starts.
     */
    private Set<String> reachableFrom(Set<String> ends, Set<String> starts, DependencyGraph graph) {
        EdgeReversedGraph<GraphNode, DefaultEdge> reversedGraph = new EdgeReversedGraph<>(graph);
        Set<GraphNode> startNodes = this.findVertices(starts, graph);
        DepthFirstIterator<GraphNode, DefaultEdge> iterator = new DepthFirstIterator<GraphNode, DefaultEdge>(reversedGraph, startNodes);
        DependencyTraversalListener listener = new DependencyTraversalListener(n -> ends.contains(DotGraphIO.stripParentheses(n.getSignature())), (n1, n2) -> {
            String s1 = DotGraphIO.stripParentheses(n1.getSignature());
            this.recordCall(DotGraphIO.stripParentheses(n2.getSignature()), s1);
        }, reversedGraph);
        iterator.addTraversalListener(listener);
        while (iterator.hasNext() && !listener.foundNodes.containsAll(ends)) {
            iterator.next();
            this.countStep(1);
        }
        return listener.foundNodes.stream().map(GraphNode::getSignature).map(DotGraphIO::stripParentheses).collect(Collectors.toSet());
    }

    /**
     * Looks up each name cut at its first parenthesis, so 'a.B.m(lib)' is looked up as 'a.B.m'.
     * Names with no vertex are skipped, so the result can be smaller than the input, or empty.
     */
    private static Set<GraphNode> findVertices(Collection<String> classNames, DependencyGraph graph) {
        Set<GraphNode> vertices = new HashSet<GraphNode>();
        for (String className : classNames) {
            GraphNode node;
            String classNameWithoutSignature = className.contains("(") ? className.substring(0, className.indexOf("(")) : className;
            if ((node = graph.findVertex(classNameWithoutSignature)) == null) continue;
            vertices.add(node);
        }
        return vertices;
    }

    /**
     * Appends '.dot' unless it is already there and resolves the name against the reader's DOT
     * directory as a canonical path: 'lib' becomes '<dotDirectory>/lib.dot'.
     */
    private String toDotPath(String fileName) throws IOException {
        String validName = fileName.endsWith(".dot") ? fileName : fileName + ".dot";
        return Paths.get(this.dotReader.dotDirectory, validName).toFile().getCanonicalPath();
    }

    /**
     * For each dependent graph, groups its callers into targets by PackageKey(graph name,
     * caller.signature), each key mapping caller.moduleName to the dependency nodes. Callers whose
     * signature equals the graph's own class name are skipped, and graphs with no callers add
     * nothing.
     */
    private Map<PackageKey, Multimap<String, GraphNode>> groupCallers(Set<String> graphNames, Set<String> targetClassNames) throws IOException {
        HashMap<PackageKey, Multimap<String, GraphNode>> grouped = new HashMap<PackageKey, Multimap<String, GraphNode>>();
        for (String graphName : graphNames) {
            Map<GraphNode, Set<CallerRef>> result;
            String dependentClassName = ReachabilityFinder.classNameOf(graphName);
            DefaultDirectedGraph<GraphNode, DefaultEdge> dependentClassGraph = this.dotReader.getGraph(graphName);
            if ((result = this.collectFrameworkCallers(dependentClassGraph, targetClassNames)).isEmpty()) continue;
            result.forEach((dependency, callers) -> callers.forEach(caller -> {
                String callerClassName;
                if ((callerClassName = caller.signature).equals(dependentClassName)) {
                    return;
                }
                String methodName = caller.moduleName;
                PackageKey key = new PackageKey(graphName, callerClassName);
                grouped.putIfAbsent(key, Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet));
                Multimap<String, GraphNode> keyGrouped = grouped.get(key);
                keyGrouped.put(methodName, dependency);
            }));
        }
        return grouped;
    }

    /**
     * For each node whose owning graph name plus '.dll' is a target, every incoming edge's source
     * is recorded through recordCall. It also gets a CallerRef built from the node's stripped
     * signature and that dll name.
     */
    private Map<GraphNode, Set<CallerRef>> collectFrameworkCallers(DefaultDirectedGraph<GraphNode, DefaultEdge> graph, Set<String> targetClassNames) {
        HashMap<GraphNode, Set<CallerRef>> callers = new HashMap<GraphNode, Set<CallerRef>>();
        for (GraphNode node : graph.vertexSet()) {
            String signature = node.getSignature();
            // the text between the parentheses names the graph the node belongs to
            String className = signature.contains("(") && signature.indexOf("(") + 1 != signature.length() - 1 ? signature.substring(signature.indexOf("(") + 1, signature.length() - 1) : "defaultGraphName";
            String dotName = className + ".dll";
            String methodSignature = signature.contains("(") ? DotGraphIO.stripParentheses(signature) : signature;
            // Only nodes whose owning graph is in targetClassNames are kept.
            if (!targetClassNames.contains(dotName)) continue;
            for (DefaultEdge edge : graph.incomingEdgesOf(node)) {
                GraphNode source;
                // Skips an edge whose source signature equals the target's signature after
                // stripParentheses, so a node is not counted as calling itself.
                if (graph.getEdgeSource(edge).getSignature().equals(DotGraphIO.stripParentheses(graph.getEdgeTarget(edge).getSignature()))) continue;
                String sourceSignature = (source = graph.getEdgeSource(edge)).getSignature();
                String calleeSignature = methodSignature.contains("(") ? DotGraphIO.stripParentheses(methodSignature) : methodSignature;
                this.recordCall(sourceSignature, calleeSignature);
                callers.putIfAbsent(source, new HashSet<>());
                Set<CallerRef> callerNodes = callers.get(source);
                callerNodes.add(new CallerRef(methodSignature, dotName));
            }
        }
        return callers;
    }
}
