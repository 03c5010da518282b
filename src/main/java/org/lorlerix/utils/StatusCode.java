package org.lorlerix.utils;

/**
 * The outcome of a run; its value is the process exit code.
 */
public enum StatusCode {

    /**
     * These values are process exit codes, so changing them changes what callers of the process
     * see.
     */
    SUCCESS(0),
    ERROR(1),
    CLIENT_FAILURE(2);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
