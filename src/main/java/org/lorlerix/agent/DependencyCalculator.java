/*
 * Computes SHA-1 checksums of a file's contents or of a string's UTF-8 bytes by handing both to
 * ChecksumUtils with the SHA1 algorithm.
 */
package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.lorlerix.agent.hash.ChecksumUtils;
import org.lorlerix.agent.hash.HashAlgorithm;

public final class DependencyCalculator {

    /**
     * The constructor is private, so the class cannot be created from outside and is used only
     * through its static methods.
     */
    private DependencyCalculator() {
    }

    public static String calculateSHA1(File file) throws IOException {
        return ChecksumUtils.calculateHash(file, HashAlgorithm.SHA1);
    }

    /**
     * The SHA-1 of the text's UTF-8 bytes.
     */
    public static String calculateSHA1(String text) {
        return ChecksumUtils.calculateHash(text.getBytes(StandardCharsets.UTF_8), HashAlgorithm.SHA1);
    }
}
