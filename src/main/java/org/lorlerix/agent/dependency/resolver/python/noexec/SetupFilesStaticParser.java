/*
 * Reads a Python project's declared name, version, base requirements and extras out of setup.py,
 * setup.cfg or pyproject.toml text, each through its own static entry point that fills a fresh
 * Declared. setup.py is searched by regex for keyword arguments, whose values are then walked by
 * hand with skipBlank, the STRING pattern, literalList and literalDict. setup.cfg is folded into a
 * map of "section.key" values with indented continuation lines, and pyproject.toml is scanned line
 * by line while tracking the current table. Every requirement passes through Declared.add, and a
 * value that is not a plain literal clears complete.
 */
package org.lorlerix.agent.dependency.resolver.python.noexec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the declared name, version and requirements of a project from its setup.py, setup.cfg or
 * pyproject.toml as text, without running anything. Whatever is not a literal is reported as
 * incomplete.
 */
final class SetupFilesStaticParser {

    /**
     * Matches one double- or single-quoted literal on a single line, allowing backslash escapes;
     * group 1 holds double-quoted content and group 2 single-quoted, and callers use lookingAt so
     * the literal must begin exactly at the region start.
     */
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"|'((?:[^'\\\\\\n]|\\\\.)*)'");

    private SetupFilesStaticParser() {
    }

    /** What one file declares. */
    static final class Declared {
        /** Whether the file declares requirements at all. */
        boolean found;
        /** Whether every declaration was a literal that could be read. */
        boolean complete = true;
        /** Whether any requirement carries an environment marker. */
        boolean environmentMarkers;
        String name;
        String version;
        final List<String> requires = new ArrayList<>();
        Iterable<String> requirementFiles = Collections.emptyList();
        /** Requirements of extras, by extra. */
        final Map<String, List<String>> extras = new LinkedHashMap<>();

        /** The requirements as Requires-Dist values, the extras' with an extra marker. */
        List<String> toRequiresDist() {
            // Base requirements are copied unchanged; each extra's requirement gains an extra
            // marker, and an existing marker is wrapped and ANDed, so "foo; python_version<'3.8'"
            // in extra "test" becomes "foo; (python_version<'3.8') and extra == \"test\"".
            List<String> out = new ArrayList<>(requires);
            for (Map.Entry<String, List<String>> extra : extras.entrySet()) {
                for (String requirement : extra.getValue()) {
                    int semi = requirement.indexOf(';');
                    out.add(semi < 0 ? requirement + "; extra == \"" + extra.getKey() + "\""
                            : requirement.substring(0, semi).trim() + "; (" + requirement.substring(semi + 1).trim()
                            + ") and extra == \"" + extra.getKey() + "\"");
                }
            }
            return out;
        }

        private void add(List<String> target, String requirement) {
            String trimmed = requirement.trim();
            // Drops blank and comment lines, which setup.cfg multi-line values and leading empty
            // first lines produce.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
            // Any ';' counts as a marker, and the |= keeps the flag set once any requirement had
            // one.
            environmentMarkers |= trimmed.contains(";");
            target.add(trimmed);
        }
    }

    static Declared fromSetupPy(String text) {
        Declared declared = new Declared();
        // Whole-line comments are blanked first so a commented-out keyword is not found; trailing
        // comments inside lists are left for skipBlank.
        String code = text.replaceAll("(?m)^\\s*#.*$", "");
        declared.name = literalKeyword(code, "name");
        declared.version = literalKeyword(code, "version");
        // Only the first install_requires is used; if its value is a name or call rather than a
        // list literal, found stays true but complete becomes false.
        Matcher install = Pattern.compile("\\binstall_requires\\s*=\\s*").matcher(code);
        if (install.find()) {
            declared.found = true;
            List<String> items = literalList(code, install.end());
            if (items == null) declared.complete = false;
            else for (String item : items) declared.add(declared.requires, item);
        }
        Matcher extras = Pattern.compile("\\bextras_require\\s*=\\s*").matcher(code);
        if (extras.find()) {
            declared.found = true;
            // &= keeps an earlier incomplete result from being reset by a readable extras dict.
            declared.complete &= literalDict(code, extras.end(), declared);
        }
        return declared;
    }

    static Declared fromSetupCfg(String text) {
        Declared declared = new Declared();
        String section = "";
        String key = null;
        Map<String, String> values = new LinkedHashMap<>();
        for (String raw : text.split("\\r?\\n")) {
            // Only a # or ; that follows whitespace starts an inline comment, so a marker written
            // as "foo; bar" keeps its ';'.
            String line = raw.replaceAll("\\s[#;].*$", "");
            if (line.trim().isEmpty() || line.trim().startsWith("#") || line.trim().startsWith(";")) continue;
            if (line.startsWith("[")) {
                section = line.trim().replaceAll("^\\[|\\]$", "").trim().toLowerCase(Locale.ROOT);
                key = null;
            } else if (Character.isWhitespace(line.charAt(0)) && key != null) {
                values.put(key, values.get(key) + "\n" + line.trim());
            } else {
                // '=' wins over ':'; keys are lowercased with '-' turned into '_', so
                // "install-requires" under [options] becomes "options.install_requires" and "test"
                // under [options.extras_require] becomes "options.extras_require.test".
                int eq = line.indexOf('=') >= 0 ? line.indexOf('=') : line.indexOf(':');
                if (eq < 0) continue;
                key = section + "." + line.substring(0, eq).trim().toLowerCase(Locale.ROOT).replace('-', '_');
                values.put(key, line.substring(eq + 1).trim());
            }
        }
        declared.name = values.get("metadata.name");
        declared.version = values.get("metadata.version");
        // An attr: version points at code, so the version is left unknown instead of holding the
        // directive text.
        if (declared.version != null && declared.version.startsWith("attr:")) declared.version = null;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            boolean install = "options.install_requires".equals(entry.getKey());
            boolean extra = entry.getKey().startsWith("options.extras_require.");
            if (!install && !extra) continue;
            declared.found = true;
            String value = entry.getValue();
            // file: and attr: point at content outside this text, so the requirements cannot be
            // read and the entry only marks the result incomplete.
            if (value.startsWith("file:") || value.startsWith("attr:")) {
                declared.complete = false;
                continue;
            }
            List<String> target = declared.requires;
            if (extra) {
                target = new ArrayList<>();
                declared.extras.put(entry.getKey().substring("options.extras_require.".length()), target);
            }
            for (String requirement : value.split("\\n")) {
                declared.add(target, requirement);
            }
        }
        return declared;
    }

    static Declared fromPyproject(String text) {
        Declared declared = new Declared();
        String table = "";
        String[] lines = text.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("[")) {
                // Strips any number of brackets so both [table] and [[array]] headers yield the
                // bare name, which is then compared exactly.
                table = line.replaceAll("^\\[+|\\]+$", "").trim();
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || !("project".equals(table) || "project.optional-dependencies".equals(table))) continue;
            // Quotes are removed so a quoted key such as "my-extra" names its extra plainly.
            String key = line.substring(0, eq).trim().replace("\"", "");
            // The value runs to the closing bracket of an array, over several lines.
            StringBuilder value = new StringBuilder(line.substring(eq + 1).trim());
            // Only array values are extended; if the file ends before the bracket closes,
            // literalList later returns null and the entry is marked incomplete.
            if (value.toString().startsWith("[")) {
                while (!closes(value.toString()) && i + 1 < lines.length) value.append('\n').append(lines[++i]);
            }
            if ("project.optional-dependencies".equals(table)) {
                List<String> items = literalList(value.toString(), 0);
                declared.found = true;
                if (items == null) declared.complete = false;
                else {
                    List<String> target = new ArrayList<>();
                    for (String item : items) declared.add(target, item);
                    declared.extras.put(key, target);
                }
            } else if ("name".equals(key) || "version".equals(key)) {
                // A name or version counts only when the value begins with a quoted string;
                // otherwise it is stored as null.
                Matcher m = STRING.matcher(value);
                String literal = m.lookingAt() ? unquote(m) : null;
                if ("name".equals(key)) declared.name = literal;
                else declared.version = literal;
            } else if ("dependencies".equals(key)) {
                declared.found = true;
                List<String> items = literalList(value.toString(), 0);
                if (items == null) declared.complete = false;
                else for (String item : items) declared.add(declared.requires, item);
            } else if ("dynamic".equals(key) && value.toString().matches("(?s).*[\"'](dependencies|optional-dependencies)[\"'].*")) {
                declared.found = true;
                declared.complete = false;
            }
        }
        return declared;
    }

    private static boolean closes(String value) {
        // Double-quoted strings with escapes, single-quoted strings without escapes, and comments
        // are removed before looking for ']', so "foo[bar]" inside quotes does not end the array.
        return value.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|#[^\\n]*", "").contains("]");
    }

    /** The string given to a keyword argument such as name="x", or null when it is no literal. */
    private static String literalKeyword(String code, String keyword) {
        // Every occurrence is tried until one is followed by a string literal, so name=NAME
        // followed later by name="x" yields "x"; \b stops "name" from matching inside
        // "package_name".
        Matcher m = Pattern.compile("\\b" + keyword + "\\s*=\\s*").matcher(code);
        while (m.find()) {
            Matcher s = STRING.matcher(code).region(m.end(), code.length());
            if (s.lookingAt()) return unquote(s);
        }
        return null;
    }

    /**
     * The strings of the list or tuple literal at the position; null when anything but string
     * literals, commas and comments stands in it.
     */
    private static List<String> literalList(String code, int from) {
        return literalList(code, from, new int[1]);
    }

    /**
     * end[0] receives the index just past the closing bracket, which literalDict uses to continue
     * after the value.
     */
    private static List<String> literalList(String code, int from, int[] end) {
        int i = skipBlank(code, from);
        // A list or tuple is accepted, and it must close with the bracket kind it opened with.
        if (i >= code.length() || (code.charAt(i) != '[' && code.charAt(i) != '(')) return null;
        char close = code.charAt(i) == '[' ? ']' : ')';
        List<String> items = new ArrayList<>();
        i++;
        while (true) {
            i = skipBlank(code, i);
            // Input that ends before the closing bracket is treated as not literal.
            if (i >= code.length()) return null;
            if (code.charAt(i) == close) {
                end[0] = i + 1;
                return items;
            }
            Matcher s = STRING.matcher(code).region(i, code.length());
            if (!s.lookingAt()) return null;
            items.add(unquote(s));
            i = skipBlank(code, s.end());
            // A trailing comma is allowed: in ["a", "b",] the comma is consumed and the next pass
            // finds ']'; two adjacent strings without a comma return null.
            if (i < code.length() && code.charAt(i) == ',') i++;
            else if (i >= code.length() || code.charAt(i) != close) return null;
        }
    }

    /** Reads a dict literal of string keys to string lists into the extras; false if not literal. */
    private static boolean literalDict(String code, int from, Declared declared) {
        int i = skipBlank(code, from);
        // On false, extras read before the failing entry stay in declared.
        if (i >= code.length() || code.charAt(i) != '{') return false;
        i++;
        while (true) {
            i = skipBlank(code, i);
            if (i >= code.length()) return false;
            if (code.charAt(i) == '}') return true;
            Matcher key = STRING.matcher(code).region(i, code.length());
            if (!key.lookingAt()) return false;
            i = skipBlank(code, key.end());
            if (i >= code.length() || code.charAt(i) != ':') return false;
            int start = skipBlank(code, i + 1);
            int[] end = new int[1];
            List<String> items = literalList(code, start, end);
            if (items == null) return false;
            List<String> target = new ArrayList<>();
            for (String item : items) declared.add(target, item);
            String extra = unquote(key);
            // A key "extra:marker" holds the marker of its requirements.
            int colon = extra.indexOf(':');
            if (colon >= 0) {
                List<String> marked = new ArrayList<>();
                for (String requirement : target) marked.add(requirement + "; " + extra.substring(colon + 1));
                declared.environmentMarkers = true;
                // An empty extra name, as in ":python_version<'3'", adds the marked requirements
                // to the base ones; "test:sys_platform=='win32'" with ["pytest"] stores "pytest;
                // sys_platform=='win32'" under "test".
                if (colon == 0) declared.requires.addAll(marked);
                else declared.extras.put(extra.substring(0, colon), marked);
            } else {
                declared.extras.put(extra, target);
            }
            i = skipBlank(code, end[0]);
            // The comma between entries is optional; anything else reaches the key check and
            // returns false.
            if (i < code.length() && code.charAt(i) == ',') i++;
        }
    }

    /**
     * Skips whitespace, comments up to the line end and backslash line continuations, returning
     * the first other index or the text length.
     */
    private static int skipBlank(String code, int i) {
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '#') {
                while (i < code.length() && code.charAt(i) != '\n') i++;
            } else if (Character.isWhitespace(c) || c == '\\') {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    private static String unquote(Matcher m) {
        String value = m.group(1) != null ? m.group(1) : m.group(2);
        // Takes whichever quote group matched and removes the backslash of each escape, keeping
        // the next character as it is, so \" becomes " and \n becomes n.
        return value.replaceAll("\\\\(.)", "$1");
    }
}
