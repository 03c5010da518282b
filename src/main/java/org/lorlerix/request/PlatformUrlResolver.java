/*
 * Turns project names from one inventory update into Platform web URLs by finding each project's
 * UUID with the getOrganizationProjectsByName request. The constructor fixes the base URL, the
 * organization and a deadline, and decides whether lookups can run at all. resolve then matches
 * the update's project token against the returned projects and formats the URL. The enabled flag
 * is shared across calls: after a failed lookup or a passed deadline, every later resolve returns
 * null without sending a request.
 */
package org.lorlerix.request;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.springframework.web.util.UriUtils;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.ProjectDetails;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;

/**
 * Resolves the Platform URL for the projects of one inventory update. Each
 * project is looked up over the Mend API within a per-request timeout and an
 * overall time budget, and one failed lookup stops all further lookups.
 */
public class PlatformUrlResolver {

    private static final String PLATFORM_URL_FORMAT = "{0}app/orgs/{1}/applications/summary?project={2}";
    private static final String AGENT_PATH = "/agent/?$";

    private static final String GET_ORGANIZATION_PROJECTS_BY_NAME = "getOrganizationProjectsByName";
    private static final String PROJECT_NAME = "projectName";
    private static final String PROJECT_TOKEN = "projectToken";
    private static final String PROJECT_UUID = "projectUuid";
    private static final String PROJECTS = "projects";
    private static final String PARTIAL_MATCH = "partialMatch";

    /**
     * Each request is capped at TIMEOUT_MILLIS. All lookups together are capped at BUDGET_MILLIS,
     * which is counted from construction, not from the first resolve.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final long BUDGET_MILLIS = 30000;

    private final Logger logger = LoggerFactory.getLogger(PlatformUrlResolver.class);
    private final String serviceUrl;
    private final String orgToken;
    private final String userKey;
    private final WssProxy wssProxy;
    private final Map<String, ProjectDetails> projectNamesToDetails;
    private final String organization;
    private final String baseUrl;
    private final int timeoutMillis;
    private final long deadline;
    /**
     * Not final, because resolve clears it after the first failure or timeout. Nothing sets it
     * back, so one resolver serves one batch.
     */
    private boolean enabled;

    public PlatformUrlResolver(String serviceUrl, String orgToken, String userKey, WssProxy wssProxy,
            UpdateInventoryResult updateResult) {
        this(serviceUrl, orgToken, userKey, wssProxy, updateResult, TIMEOUT_MILLIS, BUDGET_MILLIS);
    }

    PlatformUrlResolver(String serviceUrl, String orgToken, String userKey, WssProxy wssProxy,
            UpdateInventoryResult updateResult, int timeoutMillis, long budgetMillis) {
        this.serviceUrl = StringUtils.defaultString(serviceUrl);
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.wssProxy = wssProxy;
        projectNamesToDetails = updateResult.getProjectNamesToDetails();
        organization = updateResult.getOrganization();
        baseUrl = this.serviceUrl.replaceFirst(AGENT_PATH, "/");
        this.timeoutMillis = timeoutMillis;
        deadline = System.currentTimeMillis() + budgetMillis;

        // Platform URLs need a Platform user and organization and a service URL in the
        // agent format
        enabled = !baseUrl.equals(this.serviceUrl)
                && StringUtils.isNotBlank(organization)
                && StringUtils.isNotBlank(userKey);
        if (!enabled) {
            logger.debug("Platform URLs need a userKey, an organization and a service URL ending with /agent");
        }
    }

    /**
     * Returns the Platform URL of the project, or null if it cannot be looked up
     * within the time budget.
     */
    public String resolve(String projectName) {
        // A missing map, a project absent from the update or a blank token returns null but leaves
        // later lookups enabled.
        ProjectDetails projectDetails = projectNamesToDetails == null ? null : projectNamesToDetails.get(projectName);
        if (!enabled || projectDetails == null || StringUtils.isBlank(projectDetails.getProjectToken())) {
            return null;
        }

        // The request timeout shrinks to the time left: with 4200 ms remaining the client gets
        // 4200 instead of 10000. The int cast cannot overflow, since the minimum never exceeds the
        // int timeout.
        long remainingMillis = deadline - System.currentTimeMillis();
        if (remainingMillis <= 0) {
            logger.info("Platform URL lookups ran out of time, skipping the remaining projects");
            enabled = false;
            return null;
        }

        try {
            MendApiClient apiClient = new MendApiClient(serviceUrl, orgToken, userKey, wssProxy,
                    (int) Math.min(timeoutMillis, remainingMillis));
            JSONObject request = new JSONObject()
                    .put(PROJECT_NAME, projectName)
                    .put(PARTIAL_MATCH, false);
            // Several returned projects can share the name, so the token from the update, not the
            // name, picks the entry.
            JSONObject response = apiClient.post(GET_ORGANIZATION_PROJECTS_BY_NAME, request);
            JSONArray projects = response.optJSONArray(PROJECTS);
            if (projects != null) {
                String projectUuid = findProjectUuid(projects, projectDetails.getProjectToken());
                // A missing UUID skips only this project, and lookups stay enabled because the
                // request itself succeeded.
                if (projectUuid == null) {
                    logger.debug("No project UUID found for {}", projectName);
                    return null;
                }
                return MessageFormat.format(PLATFORM_URL_FORMAT, baseUrl,
                        UriUtils.encodePathSegment(organization, StandardCharsets.UTF_8),
                        projectUuid);
            }
            // A response without a projects array counts as an API error and is logged with its
            // errorMessage, if any.
            logger.info("Failed to look up the project UUID of {}, skipping the remaining Platform URLs: {}",
                    projectName, response.opt("errorMessage"));
        } catch (Exception e) {
            logger.info("Failed to look up the project UUID of {}, skipping the remaining Platform URLs: {}",
                    projectName, e.getMessage());
        }
        enabled = false;
        return null;
    }

    /**
     * Returns the trimmed UUID of the first entry whose projectToken equals the token, skipping
     * non-object entries. A matching entry whose UUID is absent, not a string or blank gives null
     * without checking later entries.
     */
    private static String findProjectUuid(JSONArray projects, String projectToken) {
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project != null && projectToken.equals(project.opt(PROJECT_TOKEN))) {
                Object projectUuid = project.opt(PROJECT_UUID);
                return projectUuid instanceof String ? StringUtils.trimToNull((String) projectUuid) : null;
            }
        }
        return null;
    }
}
