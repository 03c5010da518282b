package org.lorlerix.agent.api.dispatch;

/**
 * Capabilities of the organization, as the service reports them.
 */
public enum AppFlags {
    UPLOAD_SCA_LOGS
}
