package org.lorlerix.utils.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.UniqueNamesGenerator;

public final class CommandUtils {

    private static final String RESOLVER_NAMESPACE = "resolver.";

    private CommandUtils() {
    }

    /**
     * The arguments as a list that can be changed; paths are kept as they are.
     */
    public static List<String> shortenPathsInArgs(List<String> args) {
        // A LinkedList is returned as is, so changes reach the caller's list. Any other list is
        // copied.
        return args instanceof LinkedList ? args : new LinkedList<>(args);
    }

    public static String getShortPath(String directory) {
        // Returns the folder unchanged.
        return directory;
    }

    /**
     * True when the class is in a resolver's package, the part after "resolver." naming its package manager.
     */
    public static boolean isResolverNamespace(String className) {
        // The text may appear anywhere in the name, not only at the start of a package.
        return className != null && className.contains(RESOLVER_NAMESPACE);
    }

    /**
     * Writes the lines to an executable script in a new temp folder and returns its path.
     */
    public static String createScriptFile(List<String> lines) {
        List<String> script = new LinkedList<>(lines);
        // On other systems, a script without a shebang gets /bin/sh so it can be run directly. On
        // Windows, the lines are written as given.
        if (!OsUtils.isWindows() && (script.isEmpty() || !script.get(0).startsWith("#!"))) {
            script.add(0, "#!/bin/sh");
        }
        // Each script gets its own temp folder and a random name, so scripts written at the same
        // time do not collide.
        File file = new File(FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_CMD),
                UniqueNamesGenerator.createUniqueName("script", OsUtils.isWindows() ? ".bat" : ".sh"));
        try {
            Files.write(file.toPath(), script, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write the script " + file, e);
        }
        file.setExecutable(true);
        // Exit deletions run in reverse order of registration, so the file goes before its folder.
        // The folder is removed only once it is empty.
        file.deleteOnExit();
        return file.getAbsolutePath();
    }
}
