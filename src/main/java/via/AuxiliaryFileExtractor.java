/*
 * Finds the directory that holds auxiliary files, extracting them from the running jar when
 * RunningJarLocator allows it and otherwise falling back to a given backup path.
 */
package via;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import lorlerix.analysis.utils.ViaLogger;

public final class AuxiliaryFileExtractor {
    private ViaLogger logger;
    public final RunningJarLocator jarLocator;

    public AuxiliaryFileExtractor() {
        logger = ViaLogger.getInstance();
        this.jarLocator = RunningJarLocator.INSTANCE;
    }

    /**
     * When extraction is enabled, entries that pass includeFilesFilter are extracted into
     * targetPath/resourcePath. That directory is stored on the shared locator for
     * getExtractedPath, and the path returned by AnalysisUtils.extractFiles is used. Otherwise
     * backupPath is returned, changed only by canonicalization.
     */
    public final Path extractResources(String targetPath, String resourceType, String resourcePath, String backupPath, Predicate<String> includeFilesFilter) throws IOException {
        boolean shouldExtract = this.jarLocator.isExtractionEnabled();
        logger.log("should extract " + resourceType + " " + shouldExtract + " from " + this.jarLocator.getRunningJar().getCanonicalPath());
        Path path = shouldExtract ? Paths.get(targetPath, resourcePath) : Paths.get(backupPath);
        if (shouldExtract) {
            this.jarLocator.extractedPath = path;
            path.toFile().mkdirs();
            logger.log("should extract " + resourceType + " files in " + path);
            path = Paths.get(AnalysisUtils.extractFiles(this.jarLocator.getRunningJar().getCanonicalPath(), includeFilesFilter, path).toString());
            logger.log("extracted " + resourceType + " files in " + path + " exists: " + path.toFile().exists());
        }
        return path.toFile().getCanonicalFile().toPath();
    }
}
