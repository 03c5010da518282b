package org.lorlerix.agent.via.api;

/**
 * Where a method of a trace lies: in the application, in a dependency, or in a framework.
 */
public enum InvocationType {
    APPLICATION, EXTENSION, FRAMEWORK
}
