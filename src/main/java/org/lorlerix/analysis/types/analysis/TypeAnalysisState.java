package org.lorlerix.analysis.types.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

import unnamed.TypeMapping;

/**
 * The state of the type analysis: for each scope (a file, class or function, or a type whose
 * attributes are set), the types that each of its names may hold. A value: two states with the
 * same mappings are equal; a name is mapped only to a non-empty set.
 */
public final class TypeAnalysisState implements AnalysisState {

    /**
     * Scope, then name, then types. No name maps to an empty set and no scope to an empty map, so
     * equals compares only what the state actually holds.
     */
    private final Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();
    /**
     * The hash of the mappings, kept until they change (states are the keys of the solver's maps).
     */
    private int hash;
    /**
     * Reset on every change, so hashCode recomputes lazily.
     */
    private boolean hashed;

    @Override
    public TypeAnalysisState clone() {
        // Join copies every set into fresh ones through addMapping, so the copy shares no sets
        // with this state.
        TypeAnalysisState copy = new TypeAnalysisState();
        copy.join(this);
        return copy;
    }

    /**
     * A union: only adds, never removes. Another kind of AnalysisState fails the cast.
     */
    @Override
    public void join(AnalysisState other) {
        ((TypeAnalysisState) other).mappings.forEach((scope, names) -> names.forEach((name, types) -> addMapping(scope, name, types)));
    }

    /**
     * The types of the name in the scope, as a new set.
     */
    public Set<ARType> resolveMapping(ARType scope, String name) {
        // A copy, so changing it leaves the state as it is.
        return new HashSet<>(getMapping(scope, name));
    }

    public Collection<ARType> getMapping(ARType scope, String name) {
        // A read-only view of the live set, so it reflects later changes. It is empty for an
        // unknown scope or name.
        return Collections.unmodifiableSet(mappings.getOrDefault(scope, Collections.emptyMap()).getOrDefault(name, Collections.emptySet()));
    }

    public Collection<TypeMapping> getMappings(ARType scope) {
        List<TypeMapping> result = new ArrayList<>();
        // Each TypeMapping gets the state's own set, not a copy.
        mappings.getOrDefault(scope, Collections.emptyMap()).forEach((name, types) -> result.add(new TypeMapping(name, types)));
        return result;
    }

    /**
     * Adds the types to those of the name in the scope.
     */
    public void addMapping(ARType scope, String name, Set<ARType> types) {
        // An empty set is ignored, so no empty entry is ever created.
        if (!types.isEmpty()) {
            hashed = false;
            mappings.computeIfAbsent(scope, k -> new HashMap<>()).computeIfAbsent(name, k -> new HashSet<>()).addAll(types);
        }
    }

    public void removeMappings(ARType scope, String name, Set<ARType> types) {
        Map<String, Set<ARType>> names = mappings.get(scope);
        if (names != null && names.containsKey(name)) {
            // The cache is dropped even when none of the types were present.
            hashed = false;
            names.get(name).removeAll(types);
            // Removing empty sets, and then empty scopes, keeps the no-empty-entries rule of the
            // map.
            if (names.get(name).isEmpty()) {
                names.remove(name);
            }
            if (names.isEmpty()) {
                mappings.remove(scope);
            }
        }
    }

    public String toJsonString() {
        // Each scope key is name#id, so scopes with the same name stay apart. The order follows
        // the hash maps.
        return mappings.entrySet().stream().map(scope -> "\"" + scope.getKey().getName() + "#" + scope.getKey().getId() + "\":{"
                + scope.getValue().entrySet().stream().map(name -> "\"" + name.getKey() + "\":["
                        + name.getValue().stream().map(ARType::toJsonString).collect(Collectors.joining(",")) + "]")
                .collect(Collectors.joining(",")) + "}").collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public boolean equals(Object o) {
        // The cached hash rejects most unequal states before the full comparison of the maps.
        return o instanceof TypeAnalysisState && hashCode() == o.hashCode() && mappings.equals(((TypeAnalysisState) o).mappings);
    }

    @Override
    public int hashCode() {
        if (!hashed) {
            // Recomputed only after a change.
            hash = mappings.hashCode();
            hashed = true;
        }
        return hash;
    }
}
