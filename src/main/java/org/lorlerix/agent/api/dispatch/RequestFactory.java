/*
 * Builds the service requests and stamps each with the agent name and versions given at
 * construction. The two request types are named by package-level constants that ServiceRequest and
 * UpdateInventoryRequest receive through their constructors.
 */
package org.lorlerix.agent.api.dispatch;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Builds the requests to the service on behalf of one agent.
 */
public class RequestFactory {

    /**
     * These are the type strings sent in each request's requestType field, and they are
     * package-private so the request classes of this package can pass them on.
     */
    static final String UPDATE_INVENTORY = "UPDATE_INVENTORY";
    static final String CHECK_VULNERABILITIES = "CHECK_VULNERABILITIES";

    /**
     * These fields are package-private so ServiceRequest can copy the agent identity into each
     * request it builds.
     */
    final String agent;
    final String agentVersion;
    final String pluginVersion;

    public RequestFactory(String agent, String agentVersion, String pluginVersion) {
        this.agent = agent;
        this.agentVersion = agentVersion;
        this.pluginVersion = pluginVersion;
    }

    /**
     * The user key and product token may be null, as LorlerixService.update passes them when it
     * sends an inventory update.
     */
    public UpdateInventoryRequest newUpdateInventoryRequest(String orgToken, String product, String productVersion,
            Collection<AgentProjectInfo> projects, String userKey, String productToken) {
        return new UpdateInventoryRequest(this, orgToken, userKey, product, productVersion, projects, productToken);
    }

    public ServiceRequest newCheckVulnerabilitiesRequest(String orgToken, String product, String productVersion,
            Collection<AgentProjectInfo> projects, String userKey) {
        return new ServiceRequest(CHECK_VULNERABILITIES, this, orgToken, userKey, product, productVersion, projects);
    }
}
