/*
 * Groups several expressions into one node; its sub-nodes are those expressions in list order.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several expressions as one, such as a tuple. JSON label COMPOSITE.
 */
public class CompositeExpression extends AbstractRepresentationNode {

    private List<AbstractRepresentationNode> expressions = new ArrayList<>();

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    /**
     * Returns the live list, so changes made through it show up in getChildren.
     */
    public List<AbstractRepresentationNode> getExpressions() {
        return expressions;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Null entries are dropped from a copy, not from the list: expressions [a, null, b] give
        // children [a, b].
        return present(expressions.toArray(new AbstractRepresentationNode[0]));
    }
}
