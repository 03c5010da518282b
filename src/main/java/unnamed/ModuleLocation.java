package unnamed;

import java.io.File;

/**
 * A module file and its name: its path relative to the folder it was located from.
 */
public final class ModuleLocation {

    public final File file;
    public final String name;

    public ModuleLocation(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
