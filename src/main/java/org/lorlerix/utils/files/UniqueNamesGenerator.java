/*
 * Makes random names in two forms: a prefix, an underscore, a random UUID and an extension, or a
 * string of a chosen length drawn from lowercase letters and digits.
 */
package org.lorlerix.utils.files;

import java.security.SecureRandom;
import java.util.UUID;

public final class UniqueNamesGenerator {

    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private UniqueNamesGenerator() {
    }

    public static String createUniqueName(String prefix, String extension) {
        return prefix + "_" + UUID.randomUUID() + extension;
    }

    public static String createUniqueString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 36 in CHARACTERS; a length of zero gives
            // an empty string, and a negative length makes the StringBuilder constructor throw.
            result.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return result.toString();
    }
}
