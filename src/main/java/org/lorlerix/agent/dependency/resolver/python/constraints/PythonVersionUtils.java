package org.lorlerix.agent.dependency.resolver.python.constraints;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Python package names and versions: PEP 503 name normalization and PEP 440 version comparison.
 */
public final class PythonVersionUtils {

    private static final Pattern VERSION = Pattern.compile(
            "^v?(?:(\\d+)!)?(\\d+(?:\\.\\d+)*)(?:[-_.]?(a|b|c|rc|alpha|beta|pre|preview)[-_.]?(\\d*))?"
                    + "(?:-(\\d+)|[-_.]?(?:post|rev|r)[-_.]?(\\d*))?(?:[-_.]?dev[-_.]?(\\d*))?(?:\\+[a-z0-9._-]*)?$");

    private PythonVersionUtils() {
    }

    /** The PEP 503 normal form of a project name: lower case, runs of "-", "_" and "." as one "-". */
    public static String normalizeName(String name) {
        return name == null ? null : name.trim().replaceAll("[-_.]+", "-").toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code version} satisfies {@code op target} (PEP 440 operators); a version that is
     * not PEP 440 is compared as text.
     */
    public static boolean satisfies(String version, String op, String target) {
        if ("===".equals(op)) {
            return version.equalsIgnoreCase(target);
        }
        if (target.endsWith(".*") && ("==".equals(op) || "!=".equals(op))) {
            List<Long> prefix = release(target.substring(0, target.length() - 2));
            List<Long> release = release(version);
            boolean matches = prefix != null && release != null && release.size() >= prefix.size()
                    && compareRelease(release.subList(0, prefix.size()), prefix) == 0;
            return "==".equals(op) == matches;
        }
        long[] left = key(version);
        long[] right = key(target);
        int cmp = left == null || right == null ? version.compareTo(target) : compare(left, right);
        switch (op) {
            case "==":
                return cmp == 0;
            case "!=":
                return cmp != 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "~=":
                List<Long> release = release(target);
                if (cmp < 0 || release == null || release.size() < 2) return cmp >= 0;
                List<Long> own = release(version);
                return own != null && own.size() >= release.size() - 1
                        && compareRelease(own.subList(0, release.size() - 1), release.subList(0, release.size() - 1)) == 0;
            default:
                return false;
        }
    }

    private static List<Long> release(String version) {
        Matcher m = VERSION.matcher(version.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return null;
        List<Long> parts = new ArrayList<>();
        for (String part : m.group(2).split("\\.")) parts.add(Long.parseLong(part));
        return parts;
    }

    private static int compareRelease(List<Long> a, List<Long> b) {
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            long x = i < a.size() ? a.get(i) : 0;
            long y = i < b.size() ? b.get(i) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    /**
     * A sortable key: epoch, pre-release rank and number, post number, dev number, then the release
     * numbers.
     */
    private static long[] key(String version) {
        Matcher m = VERSION.matcher(version.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) return null;
        String[] release = m.group(2).split("\\.");
        long[] key = new long[6 + release.length];
        key[0] = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        String pre = m.group(3);
        boolean post = m.group(5) != null || m.group(6) != null;
        boolean dev = m.group(7) != null;
        // A dev release without pre or post sorts before every pre-release of its release.
        key[1] = pre == null ? (dev && !post ? -1 : 3) : pre.startsWith("a") ? 0 : pre.startsWith("b") ? 1 : 2;
        key[2] = pre == null || m.group(4).isEmpty() ? 0 : Long.parseLong(m.group(4));
        String postNumber = m.group(5) != null ? m.group(5) : m.group(6);
        key[3] = !post ? -1 : postNumber.isEmpty() ? 0 : Long.parseLong(postNumber);
        key[4] = dev ? (m.group(7).isEmpty() ? 0 : Long.parseLong(m.group(7))) : Long.MAX_VALUE;
        key[5] = release.length;
        for (int i = 0; i < release.length; i++) key[6 + i] = Long.parseLong(release[i]);
        return key;
    }

    private static int compare(long[] a, long[] b) {
        if (a[0] != b[0]) return Long.compare(a[0], b[0]);
        List<Long> ra = new ArrayList<>();
        List<Long> rb = new ArrayList<>();
        for (int i = 6; i < a.length; i++) ra.add(a[i]);
        for (int i = 6; i < b.length; i++) rb.add(b[i]);
        int release = compareRelease(ra, rb);
        if (release != 0) return release;
        for (int i = 1; i <= 4; i++) {
            if (a[i] != b[i]) return Long.compare(a[i], b[i]);
        }
        return 0;
    }
}
