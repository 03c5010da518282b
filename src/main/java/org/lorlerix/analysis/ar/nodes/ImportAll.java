package org.lorlerix.analysis.ar.nodes;

/**
 * An import of every name of a file; the ImportAllReceiver after it takes them in. JSON label
 * IMPORT_ALL.
 */
public class ImportAll extends Import {

    /**
     * Overridden so that the visitor's ImportAll overload is chosen over Import's.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
