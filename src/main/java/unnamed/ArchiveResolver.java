package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Finds the classes of an application archive for the analysis: the folder or archive that holds
 * them, which the analysis reads; the class names it extracts go to the given ClassNameSet.
 */
public abstract class ArchiveResolver {

    protected final File archive;
    protected final Path workingDir;
    protected final ClassNameSet classNames;
    /**
     * Empty until setDependencyMap is called. This default map cannot be modified.
     */
    protected Map<Path, String> dependencyMap = Collections.emptyMap();

    protected ArchiveResolver(File archive, Path workingDir, ClassNameSet classNames) {
        this.archive = archive;
        this.workingDir = workingDir;
        this.classNames = classNames;
    }

    /**
     * The path of the application's classes, and whether it holds any.
     */
    public abstract Pair<Path, Boolean> resolve(Map<Path, String> jarToDepPathMap);

    public void setDependencyMap(Map<Path, String> dependencyMap) {
        this.dependencyMap = dependencyMap;
    }

    /**
     * A folder of the working folder, new and empty, for the classes of this archive.
     */
    protected final Path classesDir() throws IOException {
        // For example, archive app.war gets the folder app.war_classes.
        Path target = workingDir.resolve(archive.getName() + "_classes");
        // Deleting first removes classes left from an earlier run. A folder that does not exist is
        // not an error here.
        org.apache.commons.io.FileUtils.deleteDirectory(target.toFile());
        return Files.createDirectories(target);
    }

    /**
     * Copies the class files of the zip file (a jar or war), from its folder 'folder' down, to
     * target; gives the number copied.
     */
    protected final int copyClasses(Path zip, String folder, Path target) throws IOException {
        int count = 0;
        try (FileSystem zipFileSystem = FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), Collections.emptyMap())) {
            Path from = zipFileSystem.getPath(folder);
            // A missing folder inside the archive copies nothing and gives 0.
            if (!Files.isDirectory(from)) {
                return 0;
            }
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String relative = from.relativize(file).toString();
                    Path copy = target.resolve(relative);
                    Files.createDirectories(copy.getParent());
                    // REPLACE_EXISTING lets a class seen twice overwrite the earlier copy instead
                    // of failing.
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    // The name is the path under folder with dots, so com/x/A.class gives com.x.A.
                    // This holds only when folder is the package root.
                    classNames.classNames.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
                    count++;
                }
            }
        }
        return count;
    }
}
