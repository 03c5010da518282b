package org.lorlerix.agent.dependency.resolver.swift;

/**
 * The Package.resolved file of a Swift package is missing or could not be read.
 */
public class ResolvedParserException extends Exception {

    public ResolvedParserException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the file unreadable as the cause.
     */
    public ResolvedParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
