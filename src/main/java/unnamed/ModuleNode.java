package unnamed;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A module of a DOT graph (an archive, a folder or a source file) by its path, with the labels,
 * such as the sha1 of its dependency, that it was given; equal by path.
 */
public final class ModuleNode {

    private final Path path;
    /**
     * Labels are not part of equality, so nodes with the same path but different labels are equal.
     */
    private final Set<String> labels = new HashSet<>();

    public ModuleNode(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public void addLabel(String label) {
        labels.add(label);
    }

    /**
     * The module's file name.
     */
    public String getCompactName() {
        // Throws NullPointerException for a path with no name elements, such as a file-system
        // root.
        return path.getFileName().toString();
    }

    public Set<String> getLabels() {
        return labels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleNode && Objects.equals(path, ((ModuleNode) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
