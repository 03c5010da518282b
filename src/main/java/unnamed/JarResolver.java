package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * A folder, jar or war application: a folder or jar is read as it is; a war's WEB-INF/classes
 * are extracted when unpacking is on (its WEB-INF/lib holds dependencies, not the application).
 */
public class JarResolver extends ArchiveResolver {

    private final boolean unpack;

    public JarResolver(File archive, Path workingDir, boolean unpack, ClassNameSet classNames) {
        super(archive, workingDir, classNames);
        this.unpack = unpack;
    }

    @SneakyThrows
    @Override
    public Pair<Path, Boolean> resolve(Map<Path, String> jarToDepPathMap) {
        // The archive type is judged by the file name alone. A war with unpacking off is read as
        // it is.
        if (unpack && ArchiveTypes.archiveTypeOf(archive.getName()).equals("war")) {
            Path target = classesDir();
            // The flag is true only when at least one class was copied from WEB-INF/classes.
            return new Pair<>(target, copyClasses(archive.toPath(), "WEB-INF/classes", target) > 0);
        }
        // The flag only tells whether the file exists. A folder or jar is used where it lies.
        return new Pair<>(archive.getCanonicalFile().toPath(), archive.exists());
    }
}
