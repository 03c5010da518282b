package org.lorlerix.analysis.ar.nodes;

/**
 * The first node of a type's graph, where the ring of its nodes closes.
 */
public class StubNode extends AbstractRepresentationNode {

    public StubNode(ARType type) {
        // Its parent is the type whose ring it starts and closes.
        this.parent = type;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
