/*
 * Turns glob strings into path matchers of the default file system. Null and blank entries are
 * skipped, and each pattern can be logged at debug level under its owner's name.
 */
package org.lorlerix.utils.files.patterns;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public final class PathMatcherUtils {

    private static final Logger logger = LoggerFactory.getLogger(PathMatcherUtils.class);

    private PathMatcherUtils() {
    }

    /**
     * Glob matchers for the patterns; an empty set for none.
     */
    public static Set<PathMatcher> toMatchers(String[] globs, String owner, boolean logPatterns) {
        Set<PathMatcher> matchers = new HashSet<>();
        if (globs == null) {
            return matchers;
        }
        for (String glob : globs) {
            if (glob == null || glob.trim().isEmpty()) {
                continue;
            }
            if (logPatterns) {
                logger.debug("{} - exclude pattern {}", owner, glob);
            }
            // A malformed glob makes getPathMatcher throw, which ends the whole call with no set
            // returned.
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()));
        }
        return matchers;
    }
}
