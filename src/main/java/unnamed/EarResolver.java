/*
 * Copies an ear's war and jar entries one at a time into a scratch folder and extracts their
 * classes into the shared classes folder, reporting whether any class was copied.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * An ear application: the classes of its war modules (WEB-INF/classes) and of its jar modules
 * that are not dependencies of the project, extracted into one folder.
 */
public class EarResolver extends ArchiveResolver {

    public EarResolver(File archive, Path workingDir, ClassNameSet classNames) {
        super(archive, workingDir, classNames);
    }

    @SneakyThrows
    @Override
    public Pair<Path, Boolean> resolve(Map<Path, String> jarToDepPathMap) {
        setDependencyMap(jarToDepPathMap);
        Path target = classesDir();
        // Scratch folder for the copied modules, deleted in the finally block even when copying
        // fails.
        Path modules = Files.createTempDirectory(workingDir, "ear");
        int count = 0;
        try (ZipFile ear = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> entries = ear.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String type = ArchiveTypes.archiveTypeOf(entry.getName());
                // Modules are named by their file name alone, so two entries with the same name in
                // different folders map to one path, and the second Files.copy throws
                // FileAlreadyExistsException.
                Path module = modules.resolve(new File(entry.getName()).getName());
                // && binds tighter than ||, so every war is copied, but a jar only when no
                // dependency-map path ends with its file name; for example, lib/a.jar is skipped
                // if the map holds /repo/x/a.jar.
                if (type.equals("war") || type.equals("jar") && dependencyMap.keySet().stream().noneMatch(p -> p.endsWith(module.getFileName()))) {
                    Files.copy(ear.getInputStream(entry), module);
                    count += copyClasses(module, type.equals("war") ? "WEB-INF/classes" : "/", target);
                }
            }
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(modules.toFile());
        }
        return new Pair<>(target, count > 0);
    }
}
