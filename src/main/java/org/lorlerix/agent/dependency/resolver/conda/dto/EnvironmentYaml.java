package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A conda environment specification (environment.yml, or the output of "conda env export"); only
 * its dependencies are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentYaml {

    /**
     * Null when the file has no dependencies key.
     */
    @JsonProperty("dependencies")
    private DependenciesSection dependenciesSection;

    /** The file the specification was read from. */
    @JsonIgnore
    private String path;

    public DependenciesSection getDependenciesSection() {
        return dependenciesSection;
    }

    public String getPath() {
        return path;
    }

    /**
     * Set by whoever reads the file, after parsing; JsonIgnore keeps it out of the YAML binding.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
