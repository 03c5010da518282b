package unnamed;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * One name of a scope in a type analysis state, with the types it may hold.
 */
public final class TypeMapping {

    private final String name;
    private final Set<ARType> targets;

    public TypeMapping(String name, Set<ARType> targets) {
        this.name = name;
        // The set is kept as given, not copied, so a caller changing it changes this mapping's
        // equality and hash code.
        this.targets = targets;
    }

    public String getName() {
        return name;
    }

    public Collection<ARType> getTargets() {
        return targets;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeMapping && name.equals(((TypeMapping) o).name) && targets.equals(((TypeMapping) o).targets);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal mappings hash alike.
        return Objects.hash(name, targets);
    }
}
