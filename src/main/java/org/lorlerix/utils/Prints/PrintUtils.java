package org.lorlerix.utils.Prints;

import org.apache.commons.lang3.StringUtils;

public final class PrintUtils {

    private PrintUtils() {
    }

    /**
     * Returns the given number of spaces; none for a count of zero or less.
     */
    public static String printSpaces(int count) {
        return StringUtils.repeat(' ', Math.max(count, 0));
    }

    public static String getSeparator(int length, String ch) {
        // Repeats the whole string, so a two-character ch gives twice the length in characters.
        return StringUtils.repeat(ch, Math.max(length, 0));
    }

    /**
     * A banner line: the title between two separators of the short length, padded with the
     * separator to the long length.
     */
    public static String getStatisticFirstLastSection(String title, int longLength, int shortLength, String ch) {
        String line = getSeparator(shortLength, ch) + " " + title + " " + getSeparator(shortLength, ch);
        // With title "Stats", short 3, long 20 and "=", "=== Stats ===" is 13 characters, and 7
        // more "=" make 20. A longer line is left as it is.
        return line + getSeparator(longLength - line.length(), ch);
    }
}
