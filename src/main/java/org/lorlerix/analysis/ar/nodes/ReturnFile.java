package org.lorlerix.analysis.ar.nodes;

/**
 * The last node of a file's graph: the file's own value is returned to its importer.
 */
public class ReturnFile extends AbstractRepresentationNode {

    public ReturnFile(ARFile file) {
        // Its parent is the file whose graph it ends.
        this.parent = file;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
