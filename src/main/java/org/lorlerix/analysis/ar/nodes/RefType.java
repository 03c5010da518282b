package org.lorlerix.analysis.ar.nodes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A type known by its qualified name only: one that no file of the analysis declares. There is
 * one for each name until the reference types are cleared, as each solver does when it starts.
 */
public class RefType extends ARType {

    private static final Map<String, RefType> refTypes = new ConcurrentHashMap<>();

    public static RefType of(String name) {
        // computeIfAbsent on the ConcurrentHashMap makes one instance per name, even under
        // concurrent calls.
        return refTypes.computeIfAbsent(name, key -> {
            RefType type = new RefType();
            type.name = key;
            return type;
        });
    }

    public static void clearRefTypes() {
        // After clearing, of returns a new instance for a name seen before.
        refTypes.clear();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        return visitor.visit(this, param);
    }
}
