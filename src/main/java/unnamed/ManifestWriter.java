/*
 * Builds a comma-separated text manifest and returns the set of paths it lists. It starts with two
 * fixed primordial lines, then adds an Extension line for each classpath jar whose name appears
 * among the extensions, then one Application line. The Application line uses jarFile for a regular
 * .jar file and binaryDir otherwise. The text is written to outputPath in one go.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Writes the analysis scope manifest.
 */
public final class ManifestWriter {

    @SneakyThrows
    public static Set<Path> writeManifest(String classPath, String applicationArchivePath, String outputPath, Set<String> extensions) {
        HashSet result = new HashSet();
        // Split on the platform path separator: colon on Unix, semicolon on Windows.
        String[] classPathEntries = classPath.split(String.valueOf(File.pathSeparatorChar));
        StringBuilder manifestBuilder = new StringBuilder();
        // Each record ends in CRLF except the final Application line, which appendPath writes
        // without a terminator.
        manifestBuilder.append("Primordial,Java,stdlib,none\r\nPrimordial,Java,jarFile,primordial.jar.model\r\n");
        ManifestWriter.appendExtensions(applicationArchivePath, extensions, manifestBuilder, classPathEntries, result);
        // A regular file ending in .jar gives a jarFile record; a directory, or any other path,
        // gives binaryDir.
        if (Files.isRegularFile(Paths.get(applicationArchivePath)) && applicationArchivePath.endsWith(".jar")) {
            ManifestWriter.appendPath(manifestBuilder, "Application,Java,jarFile,", Paths.get(applicationArchivePath), result, false);
            result.add(Paths.get(applicationArchivePath));
        } else {
            ManifestWriter.appendPath(manifestBuilder, "Application,Java,binaryDir,", Paths.get(applicationArchivePath), result, false);
            result.add(Paths.get(applicationArchivePath));
        }
        // Files.newBufferedWriter creates the file or truncates an existing one and writes UTF-8;
        // a close failure after a write error is added to it as suppressed.
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputPath));
        Throwable primary = null;
        try {
            writer.write(manifestBuilder.toString());
        }
        catch (Throwable writeError) {
            primary = writeError;
            throw writeError;
        }
        finally {
            if (writer != null) {
                if (primary != null) {
                    try {
                        writer.close();
                    }
                    catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    writer.close();
                }
            }
        }
        return result;
    }

    public static void appendExtensions(String applicationArchivePath, Set<String> extensions, StringBuilder manifestBuilder, String[] classPathEntries, Set<Path> result) {
        String[] entries = classPathEntries;
        int count = classPathEntries.length;
        int index = 0;
        while (index < count) {
            Path path;
            String currentClassPathEntry = entries[index];
            // An entry counts when its file name occurs anywhere in the set's printed text, such
            // as [lib-a.jar], when it is a regular file, and when its name is not part of the
            // application path; this keeps the application archive from also being listed as an
            // extension.
            if (extensions.toString().contains(new File(currentClassPathEntry).getName()) && Files.isRegularFile(path = Paths.get(currentClassPathEntry)) && !applicationArchivePath.contains(path.getFileName().toString())) {
                ManifestWriter.appendPath(manifestBuilder, "Extension,Java,jarFile,", path, result, true);
            }
            ++index;
        }
    }

    private static void appendPath(StringBuilder manifestBuilder, String linePrefix, Path path, Set<Path> result, boolean endLine) {
        // Every path written is also recorded in result, and endLine decides whether CRLF follows.
        result.add(path);
        manifestBuilder.append(linePrefix + path);
        if (endLine) {
            manifestBuilder.append("\r\n");
        }
    }
}
