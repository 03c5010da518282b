package org.lorlerix.utils.shutdown.cleanup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cleaners that run once at the end of the run.
 */
public final class CleanupManager {

    private static final List<ICleanupExecutor> cleaners = new CopyOnWriteArrayList<>();

    private CleanupManager() {
    }

    public static void addCleaner(ICleanupExecutor cleaner) {
        // A cleaner that is equal to one already registered is kept only once.
        if (!cleaners.contains(cleaner)) {
            cleaners.add(cleaner);
        }
    }

    /**
     * Runs every cleaner, each once; a cleaner that fails does not stop the others.
     */
    public static void executeCleanup() {
        for (ICleanupExecutor cleaner : cleaners) {
            // The cleaner is removed before it runs, so a later call does not run it again. The
            // loop walks a snapshot, so the removal does not disturb it.
            cleaners.remove(cleaner);
            try {
                cleaner.executeCleanup();
            } catch (RuntimeException e) {
                System.err.println("Cleanup failed: " + e.getMessage());
            }
        }
    }
}
