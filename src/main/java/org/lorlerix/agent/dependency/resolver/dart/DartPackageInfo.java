package org.lorlerix.agent.dependency.resolver.dart;

/**
 * One package entry of a pubspec.lock file, as its keys are read.
 */
public class DartPackageInfo {

    /**
     * Filled by setters as the keys of one lock entry are read; keys never set stay null.
     */
    private String dependencyName;
    private String dependencyFrom;
    /**
     * The source key of the entry, such as hosted, git, path or sdk.
     */
    private String source;
    private String dependencyUrl;
    private String resolvedRef;
    private String dependencyPath;
    private String version;

    public String getDependencyName() {
        return dependencyName;
    }

    public void setDependencyName(String dependencyName) {
        this.dependencyName = dependencyName;
    }

    /** The {@code dependency} key: "direct main", "direct dev" or "transitive". */
    public void setDependencyFrom(String dependencyFrom) {
        this.dependencyFrom = dependencyFrom;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setDependencyUrl(String dependencyUrl) {
        this.dependencyUrl = dependencyUrl;
    }

    /** The {@code resolved-ref} key of a git package. */
    public void setResolvedRef(String resolvedRef) {
        this.resolvedRef = resolvedRef;
    }

    public void setDependencyPath(String dependencyPath) {
        this.dependencyPath = dependencyPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
