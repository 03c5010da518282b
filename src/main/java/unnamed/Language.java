package unnamed;

/**
 * Enum representing all the languages that can be analyzed with this module
 * This enum is passed to RepresentationParser.getInstance on initialization
 */
public enum Language {

    Python,
    DotNet,
    C;

    /**
     * Returns a fresh copy, so callers cannot change a shared array.
     */
    public static Language[] copyValues() {
        return values().clone();
    }
}
