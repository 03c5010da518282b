package org.lorlerix.agent.dependency.resolver.conda.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The output of "conda info --json"; only the package cache folders are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CondaInfo {

    @JsonProperty("pkgs_dirs")
    private List<String> packagesDirs = new ArrayList<>();

    public List<String> getPackagesDirs() {
        return packagesDirs;
    }
}
