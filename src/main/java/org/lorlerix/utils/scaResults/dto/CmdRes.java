/*
 * Names the package manager and manifest that a command runs for, with a flag marking the command
 * mandatory; the two-argument constructor leaves the flag false.
 */
package org.lorlerix.utils.scaResults.dto;

/**
 * The manifest and package manager that a command is run for.
 */
public class CmdRes {

    private final String packageManager;
    private final String manifest;
    private final boolean mandatory;

    public CmdRes(String packageManager, String manifest) {
        this(packageManager, manifest, false);
    }

    public CmdRes(String packageManager, String manifest, boolean mandatory) {
        this.packageManager = packageManager;
        this.manifest = manifest;
        this.mandatory = mandatory;
    }

    @Override
    public String toString() {
        // Example: pm, a.txt and mandatory true give "pm a.txt (mandatory)".
        return packageManager + " " + manifest + (mandatory ? " (mandatory)" : "");
    }
}
