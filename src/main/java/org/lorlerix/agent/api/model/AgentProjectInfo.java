/*
 * A serializable project holding its coordinates, its top-level dependency list and a setup
 * status. Utils walks the dependency list recursively through each entry's children.
 */
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A project and its dependency tree.
 */
public class AgentProjectInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Coordinates coordinates;
    /**
     * The list starts empty rather than null, so getDependencies returns null only after
     * setDependencies was given null.
     */
    private List<DependencyInfo> dependencies = new ArrayList<>();
    private ProjectSetupStatus projectSetupStatus;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public List<DependencyInfo> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }

    public void setProjectSetupStatus(ProjectSetupStatus projectSetupStatus) {
        this.projectSetupStatus = projectSetupStatus;
    }
}
