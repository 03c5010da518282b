/*
 * A ResolverSpi that excludes no node and resolves none. Every lookup method returns null.
 */
package unnamed;

import java.util.Iterator;

final class EmptyResolver implements ResolverSpi {
    @Override
    public final boolean isExcluded(CallGraphNode node) {
        return false;
    }

    @Override
    public final boolean shouldResolve(CallGraphNode node, ResolveOptions options) {
        return false;
    }

    /**
     * Callers get null here, not an empty iterator, so they must check before iterating.
     */
    @Override
    public final Iterator<MemberRef> getMemberRefs(CallGraphNode node) {
        return null;
    }

    @Override
    public final Iterator<CallGraphEdge> getCallEdges(CallGraphNode node) {
        return null;
    }

    @Override
    public final CallGraphIR getCallGraphIR(CallGraphNode node) {
        return null;
    }

    @Override
    public final FieldInfo getFieldInfo(CallGraphNode node) {
        return null;
    }

    @Override
    public final MethodInfo getMethodInfo(CallGraphNode node) {
        return null;
    }
}
