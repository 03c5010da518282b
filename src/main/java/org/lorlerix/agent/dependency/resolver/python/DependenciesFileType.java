package org.lorlerix.agent.dependency.resolver.python;

/**
 * The kind of bom file a pip resolution reads.
 */
public enum DependenciesFileType {
    REQUIREMENTS_TXT,
    SETUP
}
