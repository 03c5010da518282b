package org.lorlerix.config.enums;

/**
 * The Go dependency managers, each by the name that `go.dependencyManager` gives it.
 */
public enum GoDependencyManagerType {

    VGO("vgo"),
    MODULES("modules"),
    VNDR("vndr");

    /**
     * The lower-case text that the setting holds; the constant names are upper case.
     */
    private final String type;

    GoDependencyManagerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
