/*
 * Parses one requirement line, made of a name, optional bracketed extras, then either an "@" URL
 * or a version specifier, and an optional ";" marker, into an immutable value. forPip reuses parse
 * and rebuilds a compact line only when there is no URL and both specifier and marker pass strict
 * character patterns. It joins the marker with " ; " so callers can split on that exact separator.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.agent.dependency.resolver.python.constraints.PythonVersionUtils;

final class PythonRequirement {
    /**
     * Anchored at the start, so find succeeds only when the text opens with a name; a name begins
     * and ends with a letter or digit.
     */
    private static final Pattern NAME = Pattern.compile("^\\s*([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)");
    private final String name;
    private final Set<String> extras;
    private final String specifier;
    private final String url;
    private final String marker;
    private static final int MAX_PART = 1024;

    private PythonRequirement(String name, Set<String> extras, String specifier, String url, String marker) {
        this.name = name;
        this.extras = extras;
        this.specifier = specifier;
        this.url = url;
        this.marker = marker;
    }

    /**
     * Returns null for null text, no leading name, an unclosed "[" or an extra that is not itself
     * a valid name; extras are normalized and kept once each in first-seen order.
     */
    static PythonRequirement parse(String text) {
        if (text == null) return null;
        Matcher m = NAME.matcher(text);
        if (!m.find()) return null;
        String name = m.group(1), rest = text.substring(m.end()).trim();
        Set<String> extras = new LinkedHashSet<>();
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) return null;
            for (String extra : rest.substring(1, close).split(",")) {
                String e = extra.trim();
                if (!e.isEmpty()) {
                    if (!NAME.matcher(e).matches()) return null;
                    extras.add(PythonVersionUtils.normalizeName(e));
                }
            }
            rest = rest.substring(close + 1).trim();
        }
        String url = null, marker = null;
        if (rest.startsWith("@")) {
            rest = rest.substring(1).trim();
            int ws = indexOfWhitespace(rest);
            url = ws < 0 ? rest : rest.substring(0, ws);
            String after = ws < 0 ? "" : rest.substring(ws).trim();
            if (after.startsWith(";")) marker = after.substring(1).trim();
            // Only a marker introduced by ";" after the URL is kept; other trailing text is
            // dropped and the specifier is empty.
            return new PythonRequirement(name, extras, "", url, emptyToNull(marker));
        }
        int semi = rest.indexOf(';');
        // Only the first ";" splits, so any later ones stay in the marker. For "Foo (>= 1.0, <2)"
        // the parentheses and spaces go, leaving ">=1.0,<2".
        String specifier = semi >= 0 ? rest.substring(0, semi) : rest;
        if (semi >= 0) marker = rest.substring(semi + 1).trim();
        specifier = specifier.trim();
        if (specifier.startsWith("(") && specifier.endsWith(")"))
            specifier = specifier.substring(1, specifier.length() - 1).trim();
        return new PythonRequirement(name, extras, specifier.replaceAll("\\s+", ""), null, emptyToNull(marker));
    }

    private static final Pattern SAFE_SPECIFIER = Pattern.compile("^(?:(?:~=|===|==|!=|<=|>=|<|>)[A-Za-z0-9.*+!_-]+(?:,(?:~=|===|==|!=|<=|>=|<|>)[A-Za-z0-9.*+!_-]+)*)?$");
    private static final Pattern SAFE_MARKER = Pattern.compile("^[A-Za-z0-9_.*+!<>=~,'\" ()\\-]*$");

    /**
     * Returns null for URL requirements, parts over MAX_PART characters, or text outside the two
     * patterns. "Foo (>= 1.0, <2) ; os_name == 'nt'" becomes "Foo>=1.0,<2 ; os_name == 'nt'", with
     * the name kept as written.
     */
    static String forPip(String text) {
        PythonRequirement req = parse(text);
        if (req == null || req.url != null
                || req.specifier.length() > MAX_PART
                || (req.marker != null && req.marker.length() > MAX_PART)) return null;
        if (!SAFE_SPECIFIER.matcher(req.specifier).matches()) return null;
        if (req.marker != null && !SAFE_MARKER.matcher(req.marker).matches()) return null;
        StringBuilder sb = new StringBuilder(req.name);
        if (!req.extras.isEmpty()) sb.append('[').append(String.join(",", req.extras)).append(']');
        sb.append(req.specifier);
        if (req.marker != null) sb.append(" ; ").append(req.marker);
        return sb.toString();
    }

    String getName() { return name; }
    String getNormalizedName() { return PythonVersionUtils.normalizeName(name); }
    Set<String> getExtras() { return Collections.unmodifiableSet(extras); }
    String getSpecifier() { return specifier; }
    String getUrl() { return url; }
    String getMarker() { return marker; }

    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }

    private static String emptyToNull(String s) { return s == null || s.isEmpty() ? null : s; }
}
