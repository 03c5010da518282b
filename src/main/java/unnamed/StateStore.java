package unnamed;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The states of the interprocedural solver: the state before each node in each context (the
 * state its type was entered with), the contexts each node was visited in, and the summary of
 * each type entered: its state at the end, by the state it was entered with.
 */
public final class StateStore {

    /**
     * Keyed by node id and the state its type was entered with, so one node keeps a separate state
     * per context.
     */
    private final Map<Pair<Integer, AnalysisState>, AnalysisState> states = new HashMap<>();
    /**
     * Per node, the keys it was visited with, in first-visit order and without duplicates.
     */
    private final Map<Integer, Set<Pair<Integer, AnalysisState>>> visited = new HashMap<>();
    private final Map<Pair<ARTypeEntry, AnalysisState>, AnalysisState> summaries = new HashMap<>();

    public StateStore(AnalysisBridge context) {
    }

    public AnalysisState getState(Pair<Integer, AnalysisState> key) {
        return states.get(key);
    }

    public boolean containsState(Pair<Integer, AnalysisState> key) {
        return states.containsKey(key);
    }

    public void record(Pair<Integer, AnalysisState> key, AnalysisState state) {
        states.put(key, state);
    }

    public void recordVisited(Pair<Integer, AnalysisState> key, AnalysisState state) {
        visited.computeIfAbsent(key.first, k -> new LinkedHashSet<>()).add(key);
    }

    public AnalysisState get(Pair<Integer, AnalysisState> key, AnalysisState defaultState) {
        return states.getOrDefault(key, defaultState);
    }

    /**
     * The summary of the type entered with the state, or null.
     */
    public AnalysisState get(Pair<ARTypeEntry, ?> entryAndInput) {
        return summaries.get(entryAndInput);
    }

    public boolean isReached(Pair<ARTypeEntry, AnalysisState> entryAndInput) {
        // True once recordEntry has run for this pair.
        return summaries.containsKey(entryAndInput);
    }

    /**
     * The contexts in which the node was visited, or null.
     */
    public Set<Pair<Integer, AnalysisState>> getCallerState(int nodeId) {
        // null, not an empty set, for a node never visited.
        return visited.get(nodeId);
    }

    public void recordEntry(ARTypeEntry entry, AnalysisState input, TypeAnalysisState output) {
        // The first output is stored as is; a later one is joined with the stored summary and
        // takes its place.
        summaries.merge(new Pair<>(entry, input), output, (old, current) -> {
            current.join(old);
            return current;
        });
    }
}
