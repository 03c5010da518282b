/*
 * Builds WALA call graphs for JavaScript files over a fixed scope and class hierarchy, whose
 * script roots serve as entry points. Each build makes fresh options and a fresh IR cache, runs
 * the chosen builder, then scans every node for call sites with no target. Those nodes, and a flag
 * for whether there are any, go into UnresolvedCallRegistry under the current thread's name, so a
 * later build on the same thread replaces them.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.js.callgraph.fieldbased.PessimisticCallGraphBuilder;
import com.ibm.wala.cast.js.callgraph.fieldbased.WorklistBasedOptimisticCallgraphBuilder;
import com.ibm.wala.cast.js.ipa.callgraph.JSAnalysisOptions;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.util.CancelException;

/**
 * The opened JavaScript files of an application: their entry points (each file's own code) and
 * their call graph, WALA's field-based one. After a build, UnresolvedCallRegistry holds, under
 * the thread, the functions with calls that have no target.
 */
public final class CallGraphSession {

    private final AnalysisScope scope;
    private final IClassHierarchy cha;

    CallGraphSession(AnalysisScope scope, IClassHierarchy cha) {
        this.scope = scope;
        this.cha = cha;
    }

    public Iterable<Entrypoint> getEntryPoints() {
        return JSCallGraphUtil.makeScriptRoots(cha);
    }

    /**
     * The optimistic builder also follows the functions that calls pass and return; the
     * pessimistic one does not.
     */
    public CallGraph build(Iterable<Entrypoint> entryPoints, boolean optimistic) throws CallGraphException {
        JSAnalysisOptions options = JSCallGraphUtil.makeOptions(scope, cha, entryPoints);
        // A new cache per build means no IR is shared between builds.
        AnalysisCacheImpl cache = new AnalysisCacheImpl(AstIRFactory.makeDefaultFactory());
        CallGraph callGraph;
        try {
            callGraph = (optimistic ? new WorklistBasedOptimisticCallgraphBuilder(cha, options, cache, false, -1) : new PessimisticCallGraphBuilder(cha, options, cache, false))
                    .buildCallGraph(entryPoints, null).getCallGraph();
        } catch (CancelException e) {
            // Cancellation surfaces as the checked CallGraphException, with the cause kept.
            throw new CallGraphException("the call graph was cancelled", e);
        }
        // Every node of the finished graph is tested, and the list keeps the graph's iteration
        // order.
        Collection<CGNode> unresolved = StreamSupport.stream(callGraph.spliterator(), false)
                .filter(node -> hasCallWithoutTarget(callGraph, node)).collect(Collectors.toList());
        String thread = Thread.currentThread().getName();
        UnresolvedCallRegistry.unresolvedNodes.put(thread, unresolved);
        // True exactly when at least one node has a call site with no target.
        UnresolvedCallRegistry.threadStates.put(thread, !unresolved.isEmpty());
        return callGraph;
    }

    private static boolean hasCallWithoutTarget(CallGraph callGraph, CGNode node) {
        for (Iterator<CallSiteReference> sites = node.iterateCallSites(); sites.hasNext(); ) {
            // One call site with zero targets is enough; the scan stops there.
            if (callGraph.getNumberOfTargets(node, sites.next()) == 0) {
                return true;
            }
        }
        return false;
    }
}
