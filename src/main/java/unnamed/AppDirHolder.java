package unnamed;

import java.io.File;

/**
 * The application folder of the running JavaScript analysis, from which its modules are named.
 */
public final class AppDirHolder {

    public static File appDir;

    private AppDirHolder() {
    }

    /**
     * The location of the file relative to the folder; fails when the file is not under it.
     */
    public static ModuleLocation resolveFrom(File dir, File location) {
        // Both paths are made absolute and normalized first, so a/../b and b compare as equal.
        String name = dir.getAbsoluteFile().toPath().normalize().relativize(location.getAbsoluteFile().toPath().normalize()).toString();
        if (name.startsWith("..")) {
            throw new IllegalArgumentException(location + " is not under " + dir);
        }
        // Separators become '/', so a\b.js on Windows names module a/b.js.
        return new ModuleLocation(name.replace(File.separatorChar, '/'));
    }
}
