/*
 * Names four EUA informational codes, each carrying the numeric value returned by getValue.
 */
package org.lorlerix.request;

/**
 * Listing all EUA informational codes.
 *
 */

public enum EuaInformationalCodes {

    EUA255(255),
    EUA270(270),
    EUA280(280),
    EUA290(290);

    private final int value;

    EuaInformationalCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
