package org.lorlerix.analysis.ar.nodes;

/**
 * Follows an ImportAll in the graph of a type and reads its value: it brings the imported names
 * into the type.
 */
public class ImportAllReceiver extends AbstractRepresentationNode {

    public ImportAllReceiver(ARType type) {
        // The parent is the type whose graph it is in, set directly.
        this.parent = type;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
