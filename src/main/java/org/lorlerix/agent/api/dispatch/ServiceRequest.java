package org.lorlerix.agent.api.dispatch;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * A request to the service, sent as JSON: its type, the agent that sends it, the organization,
 * the user, the product and its projects.
 */
public class ServiceRequest {

    private final String requestType;
    private final String agent;
    private final String agentVersion;
    private final String pluginVersion;
    private final String orgToken;
    private final String userKey;
    private final String product;
    private final String productVersion;
    private final Collection<AgentProjectInfo> projects;

    ServiceRequest(String requestType, RequestFactory factory, String orgToken, String userKey, String product,
            String productVersion, Collection<AgentProjectInfo> projects) {
        this.requestType = requestType;
        this.agent = factory.agent;
        this.agentVersion = factory.agentVersion;
        this.pluginVersion = factory.pluginVersion;
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.product = product;
        this.productVersion = productVersion;
        this.projects = projects;
    }
}
