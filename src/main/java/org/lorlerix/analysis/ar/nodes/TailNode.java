package org.lorlerix.analysis.ar.nodes;

/**
 * The last node of the graph of a type that is not a file. ARVisitor has no overload for it, so a
 * visitor meets it in visit(AbstractRepresentationNode).
 */
public class TailNode extends AbstractRepresentationNode {

    public TailNode(ARType type) {
        this.parent = type;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        // The static type of this is TailNode. With no TailNode overload, the
        // AbstractRepresentationNode one is chosen.
        return visitor.visit(this, param);
    }
}
