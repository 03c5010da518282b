package org.lorlerix.analysis.ar.nodes;

/**
 * An import of a file under a name; importedFilepath is null or empty when the file was not
 * found. JSON label IMPORT.
 */
public class Import extends ARInvocation {

    /**
     * Null or empty when the import was not resolved. toString then shows it as given.
     */
    private String importedFilepath;
    private String name;

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }

    @Override
    public String toString() {
        return "import " + name + " (" + importedFilepath + ")";
    }
}
