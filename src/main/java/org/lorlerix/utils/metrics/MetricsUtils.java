/*
 * Remembers the version reported for each package manager during the run, so callers can check
 * hasPMVersion before looking a version up again.
 */
package org.lorlerix.utils.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The versions of the package managers met during the run.
 */
public final class MetricsUtils {

    private static final String UNKNOWN = "unknown";
    private static final Map<String, String> PM_VERSIONS = new ConcurrentHashMap<>();

    private MetricsUtils() {
    }

    public static boolean hasPMVersion(String packageManager) {
        return PM_VERSIONS.containsKey(packageManager);
    }

    public static void recordPMVersion(String packageManager, String version) {
        // A null version is stored as "unknown", since ConcurrentHashMap rejects null values; a
        // later call overwrites the earlier version.
        PM_VERSIONS.put(packageManager, version == null ? UNKNOWN : version);
    }
}
