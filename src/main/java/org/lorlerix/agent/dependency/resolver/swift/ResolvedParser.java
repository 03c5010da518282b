package org.lorlerix.agent.dependency.resolver.swift;

import org.lorlerix.agent.dependency.resolver.swift.dto.SwiftResolved;

/**
 * Reads the Package.resolved file of the Swift package in a directory.
 */
@FunctionalInterface
public interface ResolvedParser {

    /**
     * Throws when the file is missing or cannot be read.
     */
    SwiftResolved parseResolvedFile(String projectDirectory, boolean asFallback) throws ResolvedParserException;
}
