/*
 * Combines a RequestFactory, which stamps requests with the agent identity, with a
 * WssServiceClientImpl, which posts them as JSON to the service URL. update and
 * checkVulnerabilities each build a request, post it, and turn the JSON answer into the matching
 * result type. Failures in transport and error answers from the service both arrive as
 * WssServiceException. cloneLorlerixService keeps the factory but copies the client, so the proxy
 * settings carry over while the HTTP client is new.
 */
package org.lorlerix.agent.client;

import java.util.Collection;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.RequestFactory;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * The vulnerability service of one agent at one URL: inventory updates and vulnerability checks.
 */
public class LorlerixService {

    private final RequestFactory requestFactory;
    private final WssServiceClientImpl client;

    public LorlerixService(String agent, String agentVersion, String pluginVersion, String serviceUrl) {
        this(new RequestFactory(agent, agentVersion, pluginVersion), new WssServiceClientImpl(serviceUrl));
    }

    private LorlerixService(RequestFactory requestFactory, WssServiceClientImpl client) {
        this.requestFactory = requestFactory;
        this.client = client;
    }

    public UpdateInventoryResult update(String orgToken, String product, String productVersion,
            Collection<AgentProjectInfo> projects) throws WssServiceException {
        // This sends the same request that offlineUpdate would build, with no user key and no
        // product token.
        return client.post(offlineUpdate(orgToken, product, productVersion, projects, null, null), UpdateInventoryResult.class);
    }

    /**
     * The update request of the projects, built without sending it.
     */
    public UpdateInventoryRequest offlineUpdate(String orgToken, String product, String productVersion,
            Collection<AgentProjectInfo> projects, String userKey, String productToken) {
        return requestFactory.newUpdateInventoryRequest(orgToken, product, productVersion, projects, userKey, productToken);
    }

    public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String product, String productVersion,
            Collection<AgentProjectInfo> projects, String userKey) throws WssServiceException {
        return client.post(requestFactory.newCheckVulnerabilitiesRequest(orgToken, product, productVersion, projects, userKey),
                CheckVulnerabilitiesResult.class);
    }

    /**
     * A service for the same agent, URL and proxy, with its own HTTP client.
     */
    public LorlerixService cloneLorlerixService() {
        // The factory's fields are all final strings, so the clone reuses it and copies only the
        // client.
        return new LorlerixService(requestFactory, client.copy());
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    public WssServiceClientImpl getClient() {
        return client;
    }
}
