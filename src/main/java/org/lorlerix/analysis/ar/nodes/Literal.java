package org.lorlerix.analysis.ar.nodes;

/**
 * A constant. JSON label LITERAL; its literalType (INT, STR, BYTES, BOOL, NONE, FLOAT) picks the
 * subclass.
 */
public abstract class Literal extends AbstractRepresentationNode {

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        // Subclasses reach the visitor through this single Literal overload.
        return visitor.visit(this, param);
    }
}
