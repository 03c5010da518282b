package unnamed;

/**
 * The file name endings that the .NET analysis tells apart: NuGet's placeholder of an empty
 * folder (_._), assemblies, and native libraries.
 */
public enum FileExtension {
    /**
     * This suffix is a whole file name, not an extension after a dot.
     */
    UNDERSCORE_EXTENSION("_._"),
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    DYLIB_EXTENSION(".dylib");

    /**
     * The suffix is compared as plain text, with the leading dot included where there is one.
     */
    public final String suffix;

    FileExtension(String suffix) {
        this.suffix = suffix;
    }
}
