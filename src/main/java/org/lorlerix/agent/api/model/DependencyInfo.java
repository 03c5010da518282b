/*
 * A serializable dependency node forming a tree through its children. Utils groups the nodes of
 * such trees by sha1 or additional sha1, and its deepCopy clones whole lists of them through
 * serialization. equals and hashCode use the same nine identifying fields, so a deep copy compares
 * equal to its original, and nodes with different subtrees or checksums can still be equal.
 */
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One dependency: its coordinates, its file and checksums, and its children; equal by its
 * identifying fields, not by its children.
 */
public class DependencyInfo implements Serializable {

    /**
     * The fixed version id lets the serialized copies made by Utils.deepCopy read back into this
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String artifactId;
    private String version;
    /**
     * This is the primary grouping key in Utils. When it is null, additionalSha1 takes its place,
     * and a dependency with neither is left out of the groups.
     */
    private String sha1;
    private String additionalSha1;
    private String filename;
    /**
     * This is the absolute path of the dependency's file or folder, which initAnalysisInputs pairs
     * with the artifact id.
     */
    private String systemPath;
    private String dependencyFile;
    /**
     * It defaults to empty, not null, and takes part in equals and hashCode, so two otherwise
     * equal dependencies differ once one of them sets a commit.
     */
    private String commit = "";
    private String architecture;
    private String scope;
    private boolean isModule;
    private DependencyType dependencyType;
    /**
     * Utils.groupBySha1 walks these children recursively, and they are left out of equals and
     * hashCode.
     */
    private Collection<DependencyInfo> children = new ArrayList<>();
    /**
     * The map is keyed by ChecksumType, so adding a second checksum of the same type replaces the
     * first.
     */
    private Map<ChecksumType, String> checksums = new HashMap<>();
    /**
     * This maps a module name to a file path and is filled only by initAnalysisInputs.
     */
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();

    public DependencyInfo() {
    }

    /**
     * This constructor leaves sha1, the paths and the type null; the example sets the system path
     * and sha1 afterwards, then calls initAnalysisInputs.
     */
    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * Maps the dependency's module to its file, for the reachability analysis.
     */
    public void initAnalysisInputs() {
        // Both values must be set before this call, which is why the example calls it after
        // setSystemPath. If either is null, nothing is recorded, and a later call overwrites the
        // entry under the same artifact id.
        if (artifactId != null && systemPath != null) {
            dependencyModulesToPaths.put(artifactId, systemPath);
        }
    }

    public void addChecksum(ChecksumType type, String value) {
        checksums.put(type, value);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * The artifact id by which the reachability analysis names the dependency.
     */
    public String getEuaArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    /**
     * The build scope of the dependency ("runtime" and so on); null when its resolver gives none.
     */
    public String getScope() {
        return scope;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public boolean getIsModule() {
        return isModule;
    }

    public void setIsModule(boolean isModule) {
        this.isModule = isModule;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    /**
     * The collection is stored as given and must not be null, because Utils iterates the children
     * of every node it visits.
     */
    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children;
    }

    public Map<ChecksumType, String> getChecksums() {
        return checksums;
    }

    public Map<String, String> getDependencyModulesToPaths() {
        return dependencyModulesToPaths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DependencyInfo)) {
            return false;
        }
        DependencyInfo other = (DependencyInfo) o;
        // The nine identifying fields are compared with null-safe equality, and dependencyType is
        // an enum, so == is enough for it. Children, checksums, scope, architecture, isModule,
        // dependencyFile and the module map play no part.
        return Objects.equals(groupId, other.groupId) && Objects.equals(artifactId, other.artifactId)
                && Objects.equals(version, other.version) && Objects.equals(sha1, other.sha1)
                && Objects.equals(additionalSha1, other.additionalSha1) && Objects.equals(filename, other.filename)
                && Objects.equals(systemPath, other.systemPath) && Objects.equals(commit, other.commit)
                && dependencyType == other.dependencyType;
    }

    @Override
    public int hashCode() {
        // The hash uses the same nine fields as equals, so equal dependencies land in the same
        // bucket of a hash set or map.
        return Objects.hash(groupId, artifactId, version, sha1, additionalSha1, filename, systemPath, commit, dependencyType);
    }

    @Override
    public String toString() {
        // For example, group g, artifact a, version 1 and sha1 s give "g:a:1 sha1=s". With the
        // group, version and sha1 all null the result is just "a", and a null artifact id prints
        // as "null".
        return (groupId == null ? "" : groupId + ":") + artifactId + (version == null ? "" : ":" + version)
                + (sha1 == null ? "" : " sha1=" + sha1);
    }
}
