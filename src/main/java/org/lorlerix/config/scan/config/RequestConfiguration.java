package org.lorlerix.config.scan.config;

/**
 * Who the scan is for: the project's name and the organization's and user's keys.
 */
public class RequestConfiguration {

    private final String projectName;
    /**
     * Comes from the apiKey setting. Each of the three values is null when its setting is absent.
     */
    private final String apiToken;
    private final String userKey;

    public RequestConfiguration(String projectName, String apiToken, String userKey) {
        this.projectName = projectName;
        this.apiToken = apiToken;
        this.userKey = userKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getUserKey() {
        return userKey;
    }
}
