/*
 * Holds one scan's outcome: the projects collection itself rather than a copy, the scan's status,
 * and a message that FileSystemScanOrigin leaves empty on success.
 */
package org.lorlerix.modules;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.utils.StatusCode;

/**
 * The projects a scan found, with its status.
 */
public class ProjectsDetails {

    /**
     * Main sends and analyzes the projects from this collection.
     */
    private final Collection<AgentProjectInfo> projects;
    private final StatusCode statusCode;
    private final String message;

    public ProjectsDetails(Collection<AgentProjectInfo> projects, StatusCode statusCode, String message) {
        this.projects = projects;
        this.statusCode = statusCode;
        this.message = message;
    }

    public Collection<AgentProjectInfo> getProjects() {
        return projects;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
