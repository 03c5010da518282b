package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * By the name of the thread that met them: the JavaScript files that could not be parsed, with
 * their errors, and the files that the call graph had to leave out, with the reasons.
 */
public final class TraceRegistry {

    /**
     * Outer keys are thread names. Only the outer maps are concurrent; the inner maps are whatever
     * callers put in.
     */
    public static final Map<String, Map<String, Collection<String>>> parseErrors = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, Set<String>>> leftOutFiles = new ConcurrentHashMap<>();

    private TraceRegistry() {
    }
}
