package org.lorlerix.agent.api.model;

/**
 * A project as the service knows it: its name and its token.
 */
public class ProjectDetails {

    private String projectName;
    private String projectToken;

    public String getProjectName() {
        return projectName;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
