/*
 * Derives SHA-1 values, through DependencyCalculator, for a JavaScript file with its header
 * comment removed or with all comments and blank lines removed, and for a package known only by
 * name, version and type.
 */
package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyType;

public class HashCalculator {

    /**
     * Anchored at the start, so only a block comment before any code goes; with (?s) it may span
     * lines, and the lazy match stops at the first closing.
     */
    private static final String LEADING_COMMENT = "^\\s*/\\*.*?\\*/";
    private static final String COMMENTS = "(?s)/\\*.*?\\*/|(?m)(?<![:\"'\\\\])//.*$";

    /**
     * The SHA-1 of a JavaScript file without its header comment, and without any comment or
     * blank line.
     */
    public Map<ChecksumType, String> calculateJavaScriptHashes(File file) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Map<ChecksumType, String> hashes = new EnumMap<>(ChecksumType.class);
        hashes.put(ChecksumType.SHA1_NO_HEADER, DependencyCalculator.calculateSHA1(content.replaceFirst("(?s)" + LEADING_COMMENT, "").trim()));
        // Comments go first, so lines that held only a comment are then removed as blank.
        hashes.put(ChecksumType.SHA1_NO_COMMENTS, DependencyCalculator.calculateSHA1(content.replaceAll(COMMENTS, "").replaceAll("(?m)^\\s*\\n", "").trim()));
        return hashes;
    }

    /**
     * A SHA-1 that stands for a package known only by its name, version and type.
     */
    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType type) throws IOException {
        if (name == null || version == null || type == null) {
            throw new IOException("Name, version and type are needed, got " + name + ", " + version + ", " + type);
        }
        return DependencyCalculator.calculateSHA1(name + "@" + version + "@" + type.name());
    }
}
