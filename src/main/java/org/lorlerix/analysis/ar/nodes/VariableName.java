package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * The name of a value that a node writes or reads; equal by name.
 */
public final class VariableName {

    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Two null names are equal to each other.
        return o instanceof VariableName && Objects.equals(((VariableName) o).name, name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, consistent with equals.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
