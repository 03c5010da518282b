/*
 * Records one engine failure with its exit code, message, kind and named extra details, which
 * toString joins into a single line.
 */
package org.lorlerix.utils.engineStats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One failure of the engine, with its details.
 */
public class Failure {

    private final int exitCode;
    private final String message;
    private final FailType failType;
    /**
     * Insertion order is kept, so details print in the order they were added; a repeated key
     * replaces its earlier value.
     */
    private final Map<String, String> extraInfo = new LinkedHashMap<>();

    public Failure(int exitCode, String message, FailType failType) {
        this.exitCode = exitCode;
        this.message = message;
        this.failType = failType;
    }

    public void addExtraInfo(String key, String value) {
        extraInfo.put(key, value);
    }

    @Override
    public String toString() {
        // Example: kind CommandFail, detail cmd=x, code 2 and message m print "CommandFail {cmd=x}
        // exit code 2: m".
        return failType + " " + extraInfo + " exit code " + exitCode + ": " + message;
    }
}
