package org.lorlerix.agent.api.model;

/**
 * How the setup of a project sent to the service went.
 */
public enum ProjectSetupStatus {
    SUCCESS
}
