/*
 * A single shared instance that finds the jar this code runs from and decides whether auxiliary
 * files can be extracted from it. The jar file and whether it exists are each looked up once and
 * cached. extractedPath is filled in by AuxiliaryFileExtractor and read through getExtractedPath.
 */
package via;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lorlerix.analysis.utils.ViaLogger;

public enum RunningJarLocator {
    INSTANCE;

    private static final ViaLogger logger = ViaLogger.INSTANCE;
    private File runningJarFile;
    private Boolean runningJarExists;
    Path extractedPath;

    /**
     * Extraction is allowed only when the running location exists, ends in '.jar' and is not one
     * of the two excluded library jars. If the path cannot be decoded, it returns false without
     * caching anything, so the next call tries again.
     */
    public final boolean isExtractionEnabled() {
        if (this.runningJarFile == null) {
            try {
                this.runningJarFile = this.getRunningJar();
            }
            catch (UnsupportedEncodingException e) {
                logger.error("Failed to get running jar path. Cannot extract auxiliary files.", e);
                return false;
            }
            logger.debug("runningJar: " + this.runningJarFile.getAbsolutePath());
        }
        File jarFile = this.runningJarFile;
        String jarName = jarFile.getName();
        if (this.runningJarExists == null) {
            this.runningJarExists = jarFile.exists();
            logger.debug("runningJarExists: " + this.runningJarExists);
        }
        return this.runningJarExists && RunningJarLocator.isJarPath(jarName) && !jarName.contains("lorlerix-analysis-nodejs-ast") && !jarName.contains("lorlerix-analysis-common");
    }

    /**
     * Not cached: each call decodes the code-source location again.
     */
    public final File getRunningJar() throws UnsupportedEncodingException {
        return this.resolveJarPath(RunningJarLocator.getRunningJarPath());
    }

    private static String getRunningJarPath() throws UnsupportedEncodingException {
        // Code-source URLs percent-encode characters such as spaces, so the path is decoded before
        // it is used as a file path; a plus sign is kept, as URL paths do not encode spaces as plus.
        return URLDecoder.decode(RunningJarLocator.class.getProtectionDomain().getCodeSource().getLocation().getPath().replace("+", "%2B"), "UTF-8");
    }

    private File resolveJarPath(String path) {
        return new File(RunningJarLocator.toFilePath(path));
    }

    /**
     * Directories and other non-jar paths are returned unchanged. A jar path that Paths.get
     * rejects is rebuilt through File.toURI().normalize().
     */
    private static String toFilePath(String path) {
        return RunningJarLocator.isJarPath(path) ? RunningJarLocator.toNormalizedPath(path) : path;
    }

    private static boolean isJarPath(String path) {
        return path.toLowerCase().endsWith(".jar");
    }

    private static String toNormalizedPath(String path) {
        return RunningJarLocator.isValidPath(path) ? path : RunningJarLocator.toUriNormalizedPath(path);
    }

    private static boolean isValidPath(String path) {
        try {
            Paths.get(path);
            return true;
        } catch (InvalidPathException | NullPointerException e) {
            logger.warn("invalid path: " + e.getMessage());
            return false;
        }
    }

    private static String toUriNormalizedPath(String path) {
        return new File(path).toURI().normalize().getPath();
    }

    /**
     * Falls back to '../' when extraction is not enabled. When it is enabled, it returns whatever
     * extractedPath currently holds.
     */
    public final Path getExtractedPath() {
        if (this.isExtractionEnabled()) {
            return extractedPath;
        }
        return Paths.get("../");
    }


}
