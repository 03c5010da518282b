/*
 * Computes the hex digest of bytes or of a file's content with a chosen algorithm, and a SHA-1
 * that ignores whitespace, which it stores on a dependency as its super hash.
 */
package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;

public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    public static String calculateHash(File file, HashAlgorithm algorithm) throws IOException {
        return calculateHash(Files.readAllBytes(file.toPath()), algorithm);
    }

    public static String calculateHash(byte[] content, HashAlgorithm algorithm) {
        try {
            // Lower-case hex, two digits per byte: 40 characters for SHA-1, 32 for MD5.
            return Hex.encodeHexString(MessageDigest.getInstance(algorithm.getAlgorithm()).digest(content));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1 and MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the super hash: the SHA-1 of the file's content without its whitespace, which stays the
     * same when only line endings or indentation change.
     */
    public static void calculateSuperHash(DependencyInfo dependency, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        byte[] stripped = new byte[content.length];
        int length = 0;
        // Each byte is tested on its own, so the bytes of multi-byte characters, negative here,
        // are kept; "a b\n" hashes as "ab".
        for (byte b : content) {
            if (!Character.isWhitespace(b)) {
                stripped[length++] = b;
            }
        }
        dependency.addChecksum(ChecksumType.SHA1_SUPER_HASH, calculateHash(Arrays.copyOf(stripped, length), HashAlgorithm.SHA1));
    }
}
