/*
 * Implements Invoker with selectors that choose nothing: one returns null, the other
 * Outcomes.empty.
 */
package unnamed;

public final class NullSelector implements Invoker {
    @Override
    public final InvokeResult selectContext(CallGraphNode context, CallGraphEdge call, Resolution reference, Value[] inputs) {
        return null;
    }

    @Override
    public final Outcome selectContext(CallGraphNode context, CallGraphEdge call) {
        return Outcomes.empty;
    }
}
