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
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Extracts the entries of the running jar that the filter takes into a folder; run from classes
 * instead of a jar, the backup folder is used as it is.
 */
public final class NodeModuleExtractor {

    public Path extract(String target, LoggerQueueSingleton logger, String type, String resourcePath, String backup,
                        Predicate<String> filter) throws IOException, URISyntaxException {
        File jar = new File(NodeModuleExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!jar.isFile() || !jar.getName().toLowerCase().endsWith(".jar")) {
            logger.log("no running jar to extract " + type + " files from: using " + backup);
            return Paths.get(backup);
        }
        Path path = Paths.get(target, resourcePath);
        try (JarFile jarFile = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && filter.test(entry.getName())) {
                    Path file = path.resolve(entry.getName());
                    Files.createDirectories(file.getParent());
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        logger.log("extracted " + type + " files of " + jar + " in " + path);
        return path;
    }
}
