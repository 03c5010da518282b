/*
 * Merges the analysis states stored in a StateMap into one cached state per ARType.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

public final class StateJoiner {
	
	private final Supplier<AnalysisState> stateSupplier;
	private final Map<AnalysisNode, AnalysisState> stateCache;
	
	private StateJoiner(Supplier<AnalysisState> stateSupplier) {
		this.stateCache = new HashMap<>();
		this.stateSupplier = stateSupplier;
	}
	
	public static StateJoiner create(StateMap sm, Supplier<AnalysisState> stateSupplier) {
		StateJoiner joiner = new StateJoiner(stateSupplier);
		
		StateMap sm2 = sm;
		Set<Pair<ARTypeEntry, Integer>> entrySet = sm.states.keySet();
		
		Set<Pair<ARTypeEntry, TypeState>> setPair = new HashSet<>();
		for (Pair<ARTypeEntry, Integer> entry : entrySet)
			setPair.add(new Pair<ARTypeEntry, TypeState>(entry.first, sm2.typeResolver.resolve(entry.second)));
										
		setPair.forEach(entry -> {
			AnalysisState unwrapped = sm.get(entry);
			ARType type = entry.first.getType();
			
			if (unwrapped != null) {
				// Earlier states of the same type are joined into the current one, which then
				// replaces them in the cache; the first state of a type is joined with a fresh
				// supplier state. The cached object is the state taken from sm, not join's return
				// value.
				unwrapped.join(joiner.stateCache.getOrDefault(type, joiner.stateSupplier.get()));
				joiner.stateCache.put(type, unwrapped);
			}
		});
		
		return joiner;
	}
}
