/*
 * A serializable group, artifact and version of a project. Only the artifact id has accessors, and
 * the example fills it from the last name of the application path.
 */
package org.lorlerix.agent.api.model;

import java.io.Serializable;

public class Coordinates implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private String artifactId;
    private String version;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    public Coordinates() {
    }

    public Coordinates(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }
}
