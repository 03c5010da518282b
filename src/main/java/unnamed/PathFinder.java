package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.cast.tree.CAstSourcePositionMap.Position;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * The call paths of a JavaScript call graph from the functions of a source element to those of a
 * destination element: for each destination function, the shortest path from each source
 * function that reaches it. A path lists its functions from the destination back to the source,
 * each callee before its caller.
 */
public class PathFinder {

    private final LineNumberElement source;
    private final LineNumberElement destination;
    private final CallGraph callGraph;
    private final Map<String, String> canonicalFiles = new HashMap<>();

    public PathFinder(LineNumberElement source, LineNumberElement destination, CallGraph callGraph) {
        this.source = source;
        this.destination = destination;
        this.callGraph = callGraph;
    }

    /**
     * Checks that the destination file (taken from the root when relative) can be read.
     */
    public static void prepare(File rootDir, String fileName) throws IOException {
        // An absolute name is used as it is; a relative one resolves against rootDir.
        File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(rootDir, fileName);
        if (!file.canRead()) {
            throw new IOException("cannot read " + file);
        }
    }

    public List<List<CGNode>> findPaths() throws IOException {
        // Start lines of the destination functions named as "prefix:function"; a node that starts
        // on one of these lines is a target.
        Set<Integer> startLines = new HashSet<>();
        for (String element : destination.getElements()) {
            // An element without a colon names no function and adds no start lines.
            if (element.contains(":")) {
                for (Element function : new NameGetter(functionOf(element), destination.getFileName(), "METHOD", null).find()) {
                    startLines.add(function.getStartLine());
                }
            }
        }
        List<List<CGNode>> paths = new ArrayList<>();
        // Each target is searched separately, so a source reached from several targets yields
        // several paths.
        for (CGNode target : callGraph) {
            if (!matches(target, destination, startLines)) {
                continue;
            }
            // breadth first over the callers; each reached caller keeps the callee it came from
            Map<CGNode, CGNode> callees = new HashMap<>();
            // The null callee marks the target as the end of the path rebuilt below.
            callees.put(target, null);
            Deque<CGNode> queue = new ArrayDeque<>(Collections.singleton(target));
            while (!queue.isEmpty()) {
                CGNode node = queue.poll();
                // Sources match only by line range or function name; a source ends its branch, so
                // no path runs through another source.
                if (matches(node, source, Collections.emptySet())) {
                    List<CGNode> path = new ArrayList<>();
                    for (CGNode step = node; step != null; step = callees.get(step)) {
                        // Inserting at the front puts the target first and the source last: target
                        // T called by B called by source S gives [T, B, S].
                        path.add(0, step);
                    }
                    paths.add(path);
                    continue;
                }
                for (Iterator<CGNode> callers = callGraph.getPredNodes(node); callers.hasNext(); ) {
                    CGNode caller = callers.next();
                    // Keeps only the first, shortest route to each caller and stops cycles; the
                    // target is present from the start.
                    if (!callees.containsKey(caller)) {
                        callees.put(caller, node);
                        queue.add(caller);
                    }
                }
            }
        }
        return paths;
    }

    private static String functionOf(String element) {
        // Text after the last colon: "a:b:run" gives "run"; a text without a colon is returned
        // whole.
        return element.substring(element.lastIndexOf(':') + 1);
    }

    /**
     * Whether the node is a function of the element's file that starts within its lines, has the
     * name of one of its elements, or starts on one of the given lines (the file's own scope does
     * not count for these).
     */
    private boolean matches(CGNode node, LineNumberElement element, Set<Integer> startLines) throws IOException {
        // Only AST methods with a source position can be placed in a file; all other nodes never
        // match.
        if (!(node.getMethod() instanceof AstMethod) || ((AstMethod) node.getMethod()).getSourcePosition() == null) {
            return false;
        }
        Position position = ((AstMethod) node.getMethod()).getSourcePosition();
        // Both sides are compared as canonical paths, so different spellings of one file match.
        if (!canonical(new File(URI.create(position.getURL().toString())).getPath()).equals(canonical(element.getFileName()))) {
            return false;
        }
        int line = position.getFirstLine();
        String className = node.getMethod().getDeclaringClass().getName().toString();
        // The function name is the last segment of the declaring class name; a file's own scope
        // ends with .js.
        String function = className.substring(className.lastIndexOf('/') + 1);
        boolean fileScope = function.endsWith(".js");
        // The line range counts only with a positive end line; with zero, only a function name or
        // start line can match.
        return element.getEndLine() > 0 && element.getStartLine() <= line && line <= element.getEndLine()
                || !fileScope && (startLines.contains(line) || element.getElements().stream().anyMatch(e -> e.contains(":") && functionOf(e).equals(function)));
    }

    private String canonical(String file) throws IOException {
        // Caches canonical paths, since every node match resolves the element's file again.
        String known = canonicalFiles.get(file);
        if (known == null) {
            known = new File(file).getCanonicalPath();
            canonicalFiles.put(file, known);
        }
        return known;
    }
}
