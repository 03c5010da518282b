package org.lorlerix.analysis.ar.nodes;

/**
 * The assignment of a parameter's default value. JSON label DEFAULT_ASSIGNMENT.
 */
public class DefaultAssignment extends Assignment {

    /**
     * Overridden so that overload resolution picks the visitor's visit for this subclass.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
