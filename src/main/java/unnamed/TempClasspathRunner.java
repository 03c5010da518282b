package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * jdeps class graphs of given classes of a class path, into a working folder: the entries of the
 * class path are the targets, restricted to those classes.
 */
public class TempClasspathRunner extends ClassDotTask {

    public TempClasspathRunner(File workingDir, LoggerQueueSingleton logger, boolean modular) {
        super(workingDir, logger, modular);
    }

    /**
     * The length of the command for the class path before any class is added.
     */
    public int measureCommandLength(String classPath) {
        // With an empty include pattern this is the fixed part; the quoted, joined class names
        // from execute add to it.
        return String.join(" ", command(Arrays.asList("-include", ""), null, targets(classPath))).length();
    }

    public void execute(String classPath, List<String> classes) {
        // Each name is quoted so its dots match literally, e.g. a.B becomes \Qa.B\E, and names are
        // joined as alternatives with |. An empty list gives an empty pattern.
        String include = classes.stream().map(Pattern::quote).collect(Collectors.joining("|"));
        if (!run(Arrays.asList("-include", include), null, targets(classPath), false)) {
            throw new JdepsException("jdeps failed for " + classes);
        }
    }

    public Path getWorkingDirectory() {
        return dotDir.toPath();
    }

    private static List<String> targets(String classPath) {
        // A blank class path gives no targets; otherwise each entry split on the platform's path
        // separator is one target.
        return StringUtils.isBlank(classPath) ? Collections.emptyList() : Arrays.asList(classPath.split(File.pathSeparator));
    }
}
