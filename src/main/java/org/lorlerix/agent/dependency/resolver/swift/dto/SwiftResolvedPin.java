package org.lorlerix.agent.dependency.resolver.swift.dto;

import java.util.Locale;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pinned package of Package.resolved: "package" and "repositoryURL" in version 1, "identity" and
 * "location" in versions 2 and 3. Text values that are absent are "".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SwiftResolvedPin {

    /**
     * "package" is a Java keyword, so the field takes another name and is mapped to it.
     */
    @JsonProperty("package")
    private String packageName;
    private String repositoryURL;
    private String identity;
    private String location;
    /**
     * An absent "state" leaves an empty State, whose values read as "".
     */
    private State state = new State();

    public String getPackageName() {
        return orEmpty(packageName);
    }

    public String getRepositoryURL() {
        return orEmpty(repositoryURL);
    }

    public String getIdentity() {
        return orEmpty(identity);
    }

    public String getLocation() {
        return orEmpty(location);
    }

    public State getState() {
        return state;
    }

    /**
     * The package's identity, or when there is none the one its URL gives.
     */
    public String getUniqueID() {
        // Version 1 pins give repositoryURL and later ones give location. The first non-empty one
        // is used.
        return identityOf(getIdentity(), getRepositoryURL().isEmpty() ? getLocation() : getRepositoryURL());
    }

    /**
     * The identity when given; otherwise, as SwiftPM makes it, the last segment of the URL or
     * path, without ".git", in lower case.
     */
    static String identityOf(String identity, String url) {
        if (!identity.isEmpty()) {
            return identity;
        }
        String name = url.replaceAll("/+$", "");
        // With no '/', lastIndexOf gives -1 and the whole text is kept. An empty URL gives "".
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.endsWith(".git") ? name.substring(0, name.length() - ".git".length()) : name;
        return name.toLowerCase(Locale.ROOT);
    }

    static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * What a pin is pinned at; a pin on a branch has no version.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class State {

        private String revision;
        private String version;

        public String getRevision() {
            return orEmpty(revision);
        }

        public String getVersion() {
            return orEmpty(version);
        }
    }
}
