/*
 * Holds an assignment's target and value as two sub-nodes; getChildren yields the target first,
 * then the value, skipping either one that is null.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

/**
 * lhs = rhs. JSON label ASSIGNMENT.
 */
public class Assignment extends AbstractRepresentationNode {

    private AbstractRepresentationNode lhs;
    private AbstractRepresentationNode rhs;

    /**
     * Leaves both sides null, so getChildren returns an empty list and toString gives "null =
     * null".
     */
    Assignment() {
    }

    public Assignment(AbstractRepresentationNode lhs, AbstractRepresentationNode rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // With only the value set, the result is the one-element list of that value.
        return present(lhs, rhs);
    }

    @Override
    public String toString() {
        return lhs + " = " + rhs;
    }
}
