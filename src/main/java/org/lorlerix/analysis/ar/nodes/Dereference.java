/*
 * Wraps one identifier as a pointer dereference; that identifier is its only sub-node.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;

/**
 * *identifier: what a pointer points to (C).
 */
public class Dereference extends AbstractRepresentationNode {

    /**
     * Set only by the constructor and never reassigned.
     */
    private final Identifier identifier;

    public Dereference(Identifier identifier) {
        this.identifier = identifier;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A null identifier gives an empty list of children.
        return present(identifier);
    }

    @Override
    public String toString() {
        // Prefixes a star, e.g. identifier p prints as *p, and a null identifier prints as *null.
        return "*" + identifier;
    }
}
