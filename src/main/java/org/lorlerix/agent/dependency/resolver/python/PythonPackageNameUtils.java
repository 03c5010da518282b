package org.lorlerix.agent.dependency.resolver.python;

import java.util.Locale;

/**
 * Names of Python distributions as they appear in file names.
 */
public final class PythonPackageNameUtils {

    private PythonPackageNameUtils() {
    }

    /** The wheel and dist-info escape of a name: runs of "-", "_" and "." as one "_", lower case. */
    public static String escapeDistributionName(String name) {
        // Example: "Foo-Bar.baz" gives "foo_bar_baz", and "a--b" gives "a_b". A null name throws.
        return name.replaceAll("[-_.]+", "_").toLowerCase(Locale.ROOT);
    }
}
