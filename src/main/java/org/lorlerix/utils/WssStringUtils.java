/*
 * Tests strings against regular expressions or against simple star globs; the glob form turns each
 * glob into a regex and reuses the regex form. A null value or pattern makes either test false.
 */
package org.lorlerix.utils;

import java.util.regex.Pattern;

public final class WssStringUtils {

    private WssStringUtils() {
    }

    public static String wrapWithQuotes(String value) {
        return "\"" + value + "\"";
    }

    public static boolean isMatchingPattern(String value, String regex) {
        // Pattern.matches needs the whole value to match, not just a part of it.
        return value != null && regex != null && Pattern.matches(regex, value);
    }

    /**
     * True when the value matches one of the glob patterns ({@code *} matches any run of characters).
     */
    public static boolean isMatchingPattern(String value, String[] globs) {
        if (value == null || globs == null) {
            return false;
        }
        for (String glob : globs) {
            StringBuilder regex = new StringBuilder();
            // The limit -1 keeps empty parts at the ends, so "*.jar" splits into "" and ".jar" and
            // becomes \Q\E.*\Q.jar\E, which matches any name ending in .jar.
            for (String part : glob.split("\\*", -1)) {
                if (regex.length() > 0) {
                    regex.append(".*");
                }
                // Quoting keeps dots and other regex symbols literal, so only the star is special.
                regex.append(Pattern.quote(part));
            }
            if (isMatchingPattern(value, regex.toString())) {
                return true;
            }
        }
        return false;
    }
}
