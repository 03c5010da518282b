package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

/**
 * An argument whose value is spread over the parameters (*args). JSON label UNPACK_ARG.
 */
public class UnpackArgument extends AbstractRepresentationNode {

    private AbstractRepresentationNode value;

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A null value gives no children.
        return present(value);
    }
}
