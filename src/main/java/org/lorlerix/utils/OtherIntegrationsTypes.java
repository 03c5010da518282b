package org.lorlerix.utils;

/**
 * Integrations listed by IntegrationsStatistics; the tree names none.
 */
public enum OtherIntegrationsTypes {
}
