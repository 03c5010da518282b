/*
 * A leaf node that carries a name; it has no sub-nodes and prints as that name.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * A name read or written. JSON label IDENTIFIER.
 */
public class Identifier extends AbstractRepresentationNode {

    private String name;

    /**
     * Leaves the name null, so getName and toString return null.
     */
    Identifier() {
    }

    public Identifier(String name) {
        this.name = name;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
