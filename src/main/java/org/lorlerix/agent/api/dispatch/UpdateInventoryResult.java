package org.lorlerix.agent.api.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.ProjectDetails;

/**
 * The service's answer to an inventory update: the organization, and the id and details of each
 * project by its name.
 */
public class UpdateInventoryResult {

    private String organization;
    private Map<String, Long> projectNamesToIds = new LinkedHashMap<>();
    private Map<String, ProjectDetails> projectNamesToDetails = new LinkedHashMap<>();

    public String getOrganization() {
        return organization;
    }

    public Map<String, Long> getProjectNamesToIds() {
        return projectNamesToIds;
    }

    public Map<String, ProjectDetails> getProjectNamesToDetails() {
        return projectNamesToDetails;
    }
}
