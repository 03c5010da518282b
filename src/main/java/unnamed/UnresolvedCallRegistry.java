package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.wala.ipa.callgraph.CGNode;

/**
 * By the name of the thread that built it: whether the last call graph has calls without a
 * target, and its functions that make them.
 */
public final class UnresolvedCallRegistry {

    /**
     * Both maps are keyed by thread name.
     */
    public static final Map<String, Boolean> threadStates = new ConcurrentHashMap<>();
    public static final Map<String, Collection<CGNode>> unresolvedNodes = new ConcurrentHashMap<>();

    private UnresolvedCallRegistry() {
    }

    public static boolean hasUnresolvedCalls(String thread) {
        // A thread with no entry counts as having no unresolved calls.
        return threadStates.getOrDefault(thread, false);
    }
}
