package org.lorlerix.analysis.ar.nodes;

/**
 * The point where a caller resumes after a call.
 */
public class ResumeMethodCall extends AbstractRepresentationNode {

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        // Overridden so that the visitor's overload for this class is chosen.
        return visitor.visit(this, param);
    }
}
