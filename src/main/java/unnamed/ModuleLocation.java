package unnamed;

/**
 * A module file by its name: its path relative to the folder it was located from.
 */
public final class ModuleLocation {

    /**
     * Relative path; resolving it needs the folder it was located from.
     */
    public final String name;

    public ModuleLocation(String name) {
        this.name = name;
    }
}
