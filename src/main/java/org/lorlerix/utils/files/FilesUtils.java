package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

    /**
     * Creates a new folder under the system temp folder, named after the prefix; returns its path,
     * or null when it cannot be created.
     */
    public static String createTmpFolder(boolean deleteOnExit, String prefix) {
        try {
            // createTempDirectory appends a random part to the prefix, so every call makes a new
            // folder.
            File folder = Files.createTempDirectory(prefix).toFile();
            if (deleteOnExit) {
                // Deletion at exit succeeds only if the folder is empty by then.
                folder.deleteOnExit();
            }
            return folder.getAbsolutePath();
        } catch (IOException e) {
            logger.warn("Failed to create a temp folder {}: {}", prefix, e.getMessage());
            // Null is the only sign of failure here. The reason is only logged.
            return null;
        }
    }

    public static List<String> readFileAsList(String path) {
        try {
            // Copied into a LinkedList so callers can change it. A read failure gives an empty
            // list, which looks the same as an empty file.
            return new LinkedList<>(Files.readAllLines(Path.of(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn("Failed to read {}: {}", path, e.getMessage());
            return new LinkedList<>();
        }
    }

    public static String readAsString(String path) {
        try {
            // Returns null, not an empty string, when the file cannot be read.
            return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Failed to read {}: {}", path, e.getMessage());
            return null;
        }
    }

    public static boolean deleteDirectoryOrFile(File file) {
        // Never throws. Returns false when nothing was deleted, including for a null or missing
        // file.
        return FileUtils.deleteQuietly(file);
    }

    /**
     * Reads a JSON file into the given class; null when the file is missing or cannot be read.
     */
    public static <T> T mapFileToClass(File file, Class<T> clazz) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // Any failure, including malformed JSON, is logged and gives null. Gson also returns
            // null for an empty file.
            return new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), clazz);
        } catch (Exception e) {
            logger.warn("Failed to read {} as {}: {}", file, clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * True when the path, or one of its leading parts, matches one of the matchers.
     */
    public static boolean checkIfPrefixExcluded(Path relativePath, Set<PathMatcher> matchers) {
        if (matchers == null || relativePath == null) {
            return false;
        }
        // Tests each leading part, shortest first. For a/b/c.txt it tests a, then a/b, then
        // a/b/c.txt, so excluding a folder excludes everything under it.
        for (int i = 1; i <= relativePath.getNameCount(); i++) {
            Path prefix = relativePath.subpath(0, i);
            for (PathMatcher matcher : matchers) {
                if (matcher.matches(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
