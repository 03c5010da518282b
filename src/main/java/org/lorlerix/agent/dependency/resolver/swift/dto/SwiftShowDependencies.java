package org.lorlerix.agent.dependency.resolver.swift.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A package of the output of 'swift package show-dependencies --format json', with the packages it
 * depends on. Text values that are absent are "".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SwiftShowDependencies {

    /**
     * Identity has no getter, so this lets Jackson fill the private field.
     */
    @JsonProperty
    private String identity;
    private String name;
    private String url;
    private String version;
    private String path;
    private List<SwiftShowDependencies> dependencies = new ArrayList<>();
    /**
     * Not part of the JSON. It is set by whoever reads the output and stays null until then.
     */
    @JsonIgnore
    private String manifestFilePath;

    public String getName() {
        return SwiftResolvedPin.orEmpty(name);
    }

    public String getUrl() {
        return SwiftResolvedPin.orEmpty(url);
    }

    public String getVersion() {
        return SwiftResolvedPin.orEmpty(version);
    }

    public String getPath() {
        return SwiftResolvedPin.orEmpty(path);
    }

    public List<SwiftShowDependencies> getDependencies() {
        return dependencies;
    }

    /**
     * Allows a null list as well as an empty one.
     */
    public boolean hasDependencies() {
        return dependencies != null && !dependencies.isEmpty();
    }

    /**
     * The package's identity, or when there is none the one its URL gives.
     */
    public String getUniqueID() {
        // Unlike a pin, there is only one URL to fall back on.
        return SwiftResolvedPin.identityOf(SwiftResolvedPin.orEmpty(identity), getUrl());
    }

    public String getManifestFilePath() {
        return manifestFilePath;
    }

    public void setManifestFilePath(String manifestFilePath) {
        this.manifestFilePath = manifestFilePath;
    }
}
