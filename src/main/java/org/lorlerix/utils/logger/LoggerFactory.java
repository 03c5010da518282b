package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * The loggers of the agent, taken from SLF4J.
 */
public final class LoggerFactory {

    /**
     * The context of the run (set from the logging configuration).
     */
    public static String contextId;

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        // Plain delegation to SLF4J. The same class always yields the same logger.
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return org.slf4j.LoggerFactory.getLogger(name);
    }
}
