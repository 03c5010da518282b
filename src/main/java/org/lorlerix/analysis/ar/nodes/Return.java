/*
 * A return statement whose optional value is its only sub-node.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

/**
 * return value; the value may be null. JSON label RETURN.
 */
public class Return extends AbstractRepresentationNode {

    private AbstractRepresentationNode value;

    /**
     * Leaves the value null, as for a return without a value.
     */
    private Return() {
    }

    public Return(AbstractRepresentationNode value) {
        this.value = value;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A missing value gives an empty list of children.
        return present(value);
    }

    @Override
    public String toString() {
        // A missing value prints as "return null", since string concatenation renders null that
        // way.
        return "return " + value;
    }
}
