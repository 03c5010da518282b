/*
 * Judges whether one text closely reproduces another, using Levenshtein distance divided by string
 * length. matchesInChunks compares the candidate against consecutive windows of the original that
 * are the candidate's length. matchesByLines pairs lines with their whitespace removed, moving
 * forward through the larger text, and needs more than half of the compared lines to match.
 */
package unnamed;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public final class TextSimilarity {
    public static double similarityRatio(String compared, Integer distance) {
        // Edit distance per character of compared; distance 2 on a 20-character string gives 0.1,
        // and an empty string gives Infinity or NaN, which fails every threshold below.
        return new Double(distance) / new Double(compared.length());
    }

    public static boolean matchesInChunks(String potentialGeneratedText, String originalText, LevenshteinDistance distanceMetric) {
        boolean matched = false;

        // A candidate longer than the original cannot fit in one window; an empty candidate makes
        // the first window empty, so the loop never runs and the result is false.
        if (potentialGeneratedText.length() > originalText.length()) {
            return false;
        }

        String potentialSnippet = potentialGeneratedText;
        // Windows do not overlap: a 4-character candidate against a 10-character original is tried
        // on ranges 0-4, 4-8 and the short tail 8-10.
        int chunkSize = potentialGeneratedText.length();
        int startIndex = 0;
        int endIndex = chunkSize;

        // Every window is compared, the last one ending at the original's end; the loop stops once
        // no text is left.
        while (startIndex < endIndex) {
            String originalTextSnippet = originalText.substring(startIndex, endIndex);

            Integer distance = distanceMetric.apply(potentialSnippet, originalTextSnippet);
            double ratio = similarityRatio(potentialSnippet, distance);
            double ratio2 = similarityRatio(originalTextSnippet, distance);
            // Both ratios must be at most 10 percent, so a distance of 1 matches two 10-character
            // strings but not two 9-character ones.
            matched = ratio <= 0.10 && ratio2 <= 0.10;

            if (matched) {
                break;
            }
            startIndex = endIndex;
            endIndex = Math.min(endIndex + chunkSize, originalText.length());
        }
        return matched;
    }

    public static boolean matchesByLines(String potentialGeneratedText, String originalText, LevenshteinDistance distanceMetric) {

        boolean matched = false;
        String bigger, smaller;

        // The candidate may be at most 25 percent longer than the original: lengths 100 against 80
        // pass, since 80 is not greater than 80, but 100 against 79 return false.
        if (potentialGeneratedText.length() * 0.8 > originalText.length()) {
            return false;
        }

        if (potentialGeneratedText.length() < originalText.length()) {
            smaller = potentialGeneratedText;
            bigger = originalText;
        } else {
            smaller = originalText;
            bigger = potentialGeneratedText;
        }

        String[] smallerLines = smaller.split("\n");
        int matchedLinesInARow = 0;
        int lines = 0; // compared lines of the smaller text

        int i = 0;
        int potentialSkip = 0;
        for (String smallerLine : smallerLines) {
            String smallerNoWSN = smallerLine.replaceAll("\r|\n|\t| ", "");
            String[] biggerLines = bigger.split("\n");
            // Lines are compared with whitespace removed, and only those longer than five
            // characters count towards lines.
            if (!StringUtils.isNotBlank(smallerNoWSN) || smallerNoWSN.length() <= 5) {
                continue; // blank and very short lines are not compared
            }
            i=0;
            lines++;
            for (String biggerLine : biggerLines) {
                i++;
                // continue after the line of the bigger text that matched last
                if (i < potentialSkip) {
                    continue;
                }
                if (!StringUtils.isNotBlank(biggerLine)) {
                    continue;
                }
                String biggerNoWSN = biggerLine.replaceAll("\r|\n|\t| ", "");
                Integer distance = distanceMetric.apply(smallerNoWSN, biggerNoWSN);
                double ratio = similarityRatio(smallerNoWSN, distance);
                double ratio2 = similarityRatio(biggerNoWSN, distance);

                // At most half the characters may differ in each direction, so abcdef against
                // abcxyz, distance 3 over 6, still matches.
                if (ratio <= 0.5 && ratio2 <= 0.5) {
                    matchedLinesInARow++;
                    potentialSkip = i + 1;
                    break;
                }
            }
        }
        // This counts every matched line, consecutive or not, and needs more than half: 6 of 10
        // compared lines match, 5 do not, and with no compared lines the result is false.
        if (matchedLinesInARow > (double) (lines * 0.50)) {
            matched = true;
        }
        return matched;
    }

}
