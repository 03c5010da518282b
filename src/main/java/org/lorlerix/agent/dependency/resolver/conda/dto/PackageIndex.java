package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The info/index.json of an extracted package in the package cache.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageIndex {

    /**
     * Null when index.json has no arch key.
     */
    @JsonProperty("arch")
    private String arch;

    public String getArch() {
        return arch;
    }
}
