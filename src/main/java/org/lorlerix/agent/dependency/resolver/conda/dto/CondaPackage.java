package org.lorlerix.agent.dependency.resolver.conda.dto;

/**
 * A package of a conda environment: its conda-meta record and the index.json of its extracted
 * package in the package cache.
 */
public class CondaPackage {

    private final PackageMetadata metadata;
    private final PackageIndex index;

    /**
     * Neither part is checked for null here.
     */
    public CondaPackage(PackageMetadata metadata, PackageIndex index) {
        this.metadata = metadata;
        this.index = index;
    }

    public PackageMetadata getMetadata() {
        return metadata;
    }

    public PackageIndex getIndex() {
        return index;
    }
}
