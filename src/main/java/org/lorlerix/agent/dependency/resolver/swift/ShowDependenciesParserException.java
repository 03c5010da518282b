package org.lorlerix.agent.dependency.resolver.swift;

/**
 * The dependency tree of a Swift package could not be had.
 */
public class ShowDependenciesParserException extends Exception {

    public ShowDependenciesParserException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the tree being had as the cause.
     */
    public ShowDependenciesParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
