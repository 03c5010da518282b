package org.lorlerix.agent.api.dispatch;

import java.util.Collection;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * The inventory of a product's projects for the service; built without sending for offline use.
 */
public class UpdateInventoryRequest extends ServiceRequest {

    private final String productToken;

    UpdateInventoryRequest(RequestFactory factory, String orgToken, String userKey, String product, String productVersion,
            Collection<AgentProjectInfo> projects, String productToken) {
        super(RequestFactory.UPDATE_INVENTORY, factory, orgToken, userKey, product, productVersion, projects);
        this.productToken = productToken;
    }
}
