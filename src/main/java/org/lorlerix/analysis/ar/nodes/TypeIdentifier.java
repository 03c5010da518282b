package org.lorlerix.analysis.ar.nodes;

/**
 * The name of a type together with its package or namespace. JSON label TYPE_IDENTIFIER.
 */
public class TypeIdentifier extends Identifier {

    /**
     * The package or namespace, kept apart from the name.
     */
    private String path;

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public String getPath() {
        return path;
    }
}
