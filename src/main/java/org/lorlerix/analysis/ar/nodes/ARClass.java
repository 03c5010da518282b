package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class (for C, a struct). JSON label CLASS.
 */
public class ARClass extends ARType {

    /**
     * The expressions naming the superclasses, as written; may be null.
     */
    private List<AbstractRepresentationNode> superClassExpressions;
    /**
     * The superclasses found for them.
     */
    private transient Set<ARClass> processedSuperclasses = new LinkedHashSet<>();

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }

    /**
     * May be null; returned as is.
     */
    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        return superClassExpressions;
    }

    public void expandSuperclasses(Set<ARClass> superclasses) {
        // Adds to those found before. Duplicates are ignored and the first-found order is kept.
        processedSuperclasses.addAll(superclasses);
    }

    public Collection<? extends ARType> getProcessedSuperclasses() {
        // The live set, not a copy.
        return processedSuperclasses;
    }

    /**
     * The methods declared directly in the class that are marked as constructors.
     */
    public Iterable<ARMethod> getConstructors() {
        // Only direct members, so constructors of superclasses are not included. A new list is
        // built on each call.
        return getDirectSubtypes().stream()
                .filter(t -> t instanceof ARMethod && ((ARMethod) t).isConstructor())
                .map(t -> (ARMethod) t)
                .collect(Collectors.toList());
    }
}
