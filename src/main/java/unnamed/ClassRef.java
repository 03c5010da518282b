package unnamed;

import java.util.Objects;

/**
 * A class in the DOT graph of an archive: its label is the archive's name, and graphPath the graph
 * (or archive) where it is looked up, at first its label; equal by label and class name.
 */
public final class ClassRef {

    private final String label;
    private final String className;
    /**
     * Mutable and left out of equals and hashCode, so changing it keeps a ref's place in hash sets
     * and maps.
     */
    public String graphPath;

    public ClassRef(String label, String className) {
        this.label = label;
        this.className = className;
        this.graphPath = label;
    }

    public String label() {
        return label;
    }

    public String className() {
        return className;
    }

    @Override
    public boolean equals(Object o) {
        // Two refs with the same label and class name are equal even when their graphPath differs.
        return o instanceof ClassRef && Objects.equals(label, ((ClassRef) o).label) && Objects.equals(className, ((ClassRef) o).className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, className);
    }
}
