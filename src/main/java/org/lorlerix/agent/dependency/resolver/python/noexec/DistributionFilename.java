package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.util.Locale;

import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

/**
 * The parts of a distribution file name: a wheel ({@code name-version[-build]-python-abi-platform.whl})
 * or a source archive ({@code name-version.tar.gz} and the like).
 */
final class DistributionFilename {

    private static final String[] SDIST_SUFFIXES = {".tar.gz", ".tgz", ".tar.bz2", ".tbz", ".tar.xz", ".txz", ".tar", ".zip"};

    private final String version;
    private final boolean wheel;
    private final boolean pure;

    private DistributionFilename(String version, boolean wheel, boolean pure) {
        this.version = version;
        this.wheel = wheel;
        this.pure = pure;
    }

    /** The parts of the file name when it is a distribution of the project; null otherwise. */
    static DistributionFilename parse(String filename, String project) {
        if (filename == null || project == null) return null;
        String lower = filename.toLowerCase(Locale.ROOT);
        String name = PythonVersionUtils.normalizeName(project);
        if (lower.endsWith(".whl")) {
            String[] parts = filename.substring(0, filename.length() - 4).split("-");
            if ((parts.length != 5 && parts.length != 6) || !name.equals(PythonVersionUtils.normalizeName(parts[0]))) return null;
            String abi = parts[parts.length - 2];
            String platform = parts[parts.length - 1];
            return new DistributionFilename(parts[1], true, "none".equals(abi) && "any".equals(platform));
        }
        for (String suffix : SDIST_SUFFIXES) {
            if (!lower.endsWith(suffix)) continue;
            String base = filename.substring(0, filename.length() - suffix.length());
            // The name may itself hold dashes: the version starts after the dash where the name ends.
            for (int dash = base.indexOf('-'); dash > 0; dash = base.indexOf('-', dash + 1)) {
                if (name.equals(PythonVersionUtils.normalizeName(base.substring(0, dash)))) {
                    String version = base.substring(dash + 1);
                    return version.isEmpty() || !Character.isLetterOrDigit(version.charAt(0)) ? null
                            : new DistributionFilename(version, false, false);
                }
            }
            return null;
        }
        return null;
    }

    boolean isWheel() { return wheel; }

    /** A wheel for any Python implementation, ABI and platform. */
    boolean isPureWheel() { return pure; }

    String getVersion() { return version; }
}
