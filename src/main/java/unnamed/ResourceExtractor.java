package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Copies the program's resources that an analysis runs (scripts and their sources) out of the
 * class path, into a folder of the analysis.
 */
public final class ResourceExtractor {

    /**
     * Copies the resources whose path the filter takes into root/resourcePath and gives that
     * folder: from the jar without their first folder, from the class folders of a development
     * run (Environment.isDevelopment) with their paths. Without such resources, the backup path.
     */
    public Path extractResources(String root, LoggerQueueSingleton logger, String type, String resourcePath, String backupPath,
                                 Predicate<String> filter) throws IOException, URISyntaxException {
        // The code source: the jar when packaged, the class folder in a development run.
        Path source = Paths.get(ResourceExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path target = Paths.get(root, resourcePath);
        // Clears earlier extractions, so files no longer selected do not linger.
        FileUtils.deleteDirectory(target.toFile());
        int copied = 0;
        if (Environment.isDevelopment()) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(source)) {
                // The filter sees paths relative to the class folder, written with the platform's
                // separator.
                files = walk.filter(Files::isRegularFile).filter(file -> filter.test(source.relativize(file).toString())).collect(Collectors.toList());
            }
            for (Path file : files) {
                // copy closes the stream it is given.
                copy(Files.newInputStream(file), target.resolve(source.relativize(file).toString()));
                copied++;
            }
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    // Entries at the top level of the jar have no folder to strip and are skipped.
                    if (!entry.isDirectory() && filter.test(entry.getName()) && entry.getName().contains("/")) {
                        // Drops the first folder: "scripts/py/run.py" lands at target/py/run.py.
                        copy(jar.getInputStream(entry), target.resolve(entry.getName().substring(entry.getName().indexOf('/') + 1)));
                        copied++;
                    }
                }
            }
        }
        logger.log(type + ": " + copied + " files from " + source + " in " + target);
        // When nothing was copied, gives the backup path in canonical form; the emptied target is
        // then not used.
        return copied > 0 ? target : new File(backupPath).getCanonicalFile().toPath();
    }

    private static void copy(InputStream from, Path to) throws IOException {
        // Parent folders are created per file, since the target was deleted above.
        Files.createDirectories(to.getParent());
        try (InputStream in = from) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
