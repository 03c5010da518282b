package unnamed;

import java.io.File;
import java.util.Set;

/**
 * The import filters of the analyses.
 */
public final class ImportFilters {

    private ImportFilters() {
    }

    /**
     * Filters that take the files among the paths (compared as canonical paths). The set is read
     * when the filter is used, so paths added later count.
     */
    public static ImportFilterFactory create(Set<String> paths) {
        // Null paths and paths that no longer exist are rejected before canonicalizing. The set's
        // entries must themselves be canonical to match.
        return pathMapper -> new PredicateImportFilter(path -> path != null && new File(path).exists()
                && paths.contains(AnalysisUtils.resolveCanonicalPath(path)), pathMapper);
    }
}
