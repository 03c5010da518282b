package org.lorlerix.agent.dependency.resolver.swift;

import org.lorlerix.agent.dependency.resolver.swift.dto.SwiftShowDependencies;

/**
 * Gives the dependency tree of the Swift package in a directory.
 */
@FunctionalInterface
public interface ShowDependenciesParser {

    /**
     * The package of the directory, with the packages it depends on nested under it.
     */
    SwiftShowDependencies parseShowDependencies(String projectDirectory) throws ShowDependenciesParserException;
}
