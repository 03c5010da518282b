/*
 * Holds the fields read from a package's record in the conda-meta folder; other keys are ignored,
 * and a field stays null when its key is absent.
 */
package org.lorlerix.agent.dependency.resolver.conda.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The record of an installed package in the environment's conda-meta folder.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageMetadata {

    /**
     * With no setters present, Jackson fills these private fields directly through their
     * JsonProperty keys.
     */
    @JsonProperty("name")
    private String name;
    @JsonProperty("version")
    private String version;
    @JsonProperty("package_tarball_full_path")
    private String packageTarballFullPath;
    @JsonProperty("extracted_package_dir")
    private String extractedPackageDir;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPackageTarballFullPath() {
        return packageTarballFullPath;
    }

    public String getExtractedPackageDir() {
        return extractedPackageDir;
    }
}
