package unnamed;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.types.ClassLoaderReference;
import org.lorlerix.agent.via.api.InvocationType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;

/**
 * Finds the vulnerable elements of a library in a call graph, each with the shortest path from an
 * entry point to it as its trace. A Java element is "pkg.Class.method", optionally followed by its
 * descriptor; the traces name each method with its file and the line of its call to the next.
 */
public final class ElementMapper {

    private final Map<String, String> extraEntries;

    /**
     * extraEntries: invocation types by class name that take precedence over the class loader's.
     */
    public ElementMapper(Map<String, String> extraEntries) {
        this.extraEntries = extraEntries;
    }

    /**
     * An element that no node matches is still added, with no traces.
     */
    public VulnerabilityAggregate map(CallGraph callGraph, AnalysisLibVulnerableElement library) {
        VulnerabilityAggregate aggregate = new VulnerabilityAggregate();
        for (VulnerableElement element : library.getElements()) {
            AnalysisVulnerableElement found = new AnalysisVulnerableElement(element.getElement());
            for (CGNode node : callGraph) {
                // A separate breadth-first search runs for each matching node. A node that no
                // entry point reaches gives no trace.
                List<CGNode> path = matches(node.getMethod(), element.getElement()) ? shortestPath(callGraph, node) : null;
                if (path != null) {
                    AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(library.getVulnerability());
                    for (int i = 0; i < path.size(); i++) {
                        // Each step carries the line of its call to the following step. The last
                        // step has none, so its line is that of its first instruction.
                        trace.add(invocation(callGraph, path.get(i), i + 1 < path.size() ? path.get(i + 1) : null));
                    }
                    // A trace already listed for the element is not added again.
                    if (!found.getVulnerableTraces().contains(trace)) {
                        found.getVulnerableTraces().add(trace);
                    }
                }
            }
            // All elements of the library share one set under its SHA-1, in the order of the
            // library's element list.
            aggregate.getSha1ToVulnerableElements().computeIfAbsent(library.getSha1(), k -> new LinkedHashSet<>()).add(found);
        }
        return aggregate;
    }

    /**
     * The class of an element: what comes before its method name.
     */
    public static String classOf(String element) {
        // For example, "a.b.C.m(I)V" becomes "a.b.C.m" here, and then "a.b.C". A name without a
        // dot is returned whole.
        String name = element.contains("(") ? element.substring(0, element.indexOf('(')) : element;
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static boolean matches(IMethod method, String element) {
        String signature = method.getSignature();
        // An element without a descriptor matches every overload. "a.C.m" matches "a.C.m(I)V" but
        // not "a.C.mx()V", because "(" must follow the name.
        return signature.equals(element) || signature.startsWith(element + "(");
    }

    /**
     * The path of calls from an entry point to the node, found breadth first; null if none.
     */
    private static List<CGNode> shortestPath(CallGraph callGraph, CGNode target) {
        // Each node maps to the node it was first reached from. Entry points map to themselves,
        // which ends the walk back at 247.
        Map<CGNode, CGNode> callers = new HashMap<>();
        Queue<CGNode> queue = new ArrayDeque<>(callGraph.getEntrypointNodes());
        callGraph.getEntrypointNodes().forEach(entry -> callers.put(entry, entry));
        while (!queue.isEmpty()) {
            CGNode node = queue.poll();
            if (node.equals(target)) {
                LinkedList<CGNode> path = new LinkedList<>(Collections.singletonList(node));
                // The identity comparison works because each entry point is stored as its own
                // value.
                while (callers.get(path.getFirst()) != path.getFirst()) {
                    path.addFirst(callers.get(path.getFirst()));
                }
                return path;
            }
            for (Iterator<CGNode> callees = callGraph.getSuccNodes(node); callees.hasNext(); ) {
                CGNode callee = callees.next();
                // A node is marked when it is queued, so it is queued at most once and its first
                // caller is on a shortest path.
                if (callers.putIfAbsent(callee, node) == null) {
                    queue.add(callee);
                }
            }
        }
        return null;
    }

    private AnalysisCodeInvocation invocation(CallGraph callGraph, CGNode node, CGNode next) {
        IMethod method = node.getMethod();
        IClass klass = method.getDeclaringClass();
        String className = CallGraphBuilder.className(klass);
        // An extra entry's type replaces the class loader's type for every method of that class.
        String type = extraEntries.getOrDefault(className, typeOf(klass.getClassLoader().getReference()).toString());
        // When the class has no source file name, the class name stands in its place.
        String file = klass.getSourceFileName() != null ? klass.getSourceFileName() : className;
        return new AnalysisCodeInvocation(type, method.getSignature(), file, lineOf(callGraph, node, next));
    }

    private static InvocationType typeOf(ClassLoaderReference loader) {
        if (loader.equals(ClassLoaderReference.Application)) {
            return InvocationType.APPLICATION;
        }
        // Any loader other than Application or Primordial counts as an extension.
        return loader.equals(ClassLoaderReference.Primordial) ? InvocationType.FRAMEWORK : InvocationType.EXTENSION;
    }

    /**
     * The line of the node's call to next, or of the node's first instruction when there is no
     * next; -1 when the class has no line numbers.
     */
    private static int lineOf(CallGraph callGraph, CGNode node, CGNode next) {
        // Methods that are not bytecode methods have no instruction index to look up.
        if (!(node.getMethod() instanceof IBytecodeMethod)) {
            return -1;
        }
        IBytecodeMethod<?> method = (IBytecodeMethod<?>) node.getMethod();
        Iterator<CallSiteReference> sites = next == null ? Collections.emptyIterator() : callGraph.getPossibleSites(node, next);
        // When the node calls next at several sites, only the first site's line is used. Index 0
        // stands for the start of the method.
        int bytecodeIndex = sites.hasNext() ? sites.next().getProgramCounter() : 0;
        return method.getLineNumber(bytecodeIndex);
    }
}
