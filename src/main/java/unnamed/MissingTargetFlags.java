package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per analysis thread, by thread name: whether the call graph built last has calls whose targets
 * were not found.
 */
public final class MissingTargetFlags {

    /**
     * Concurrent so several analysis threads can set and read flags at once; a null thread name
     * throws NullPointerException.
     */
    public static final Map<String, Boolean> entries = new ConcurrentHashMap<>();

    private MissingTargetFlags() {
    }

    public static void setFlag(String thread, boolean flag) {
        entries.put(thread, flag);
    }

    public static boolean isFlagged(String thread) {
        // A thread that never recorded a call graph counts as not flagged.
        return entries.getOrDefault(thread, false);
    }
}
