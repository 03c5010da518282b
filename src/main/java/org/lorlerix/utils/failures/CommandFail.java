/*
 * Holds a failed command line with its exit code; toString gives, for example, 'build.sh' exit
 * code 1.
 */
package org.lorlerix.utils.failures;

public class CommandFail {

    private final String command;
    private final int exitCode;

    public CommandFail(String command, int exitCode) {
        this.command = command;
        this.exitCode = exitCode;
    }

    @Override
    public String toString() {
        return "'" + command + "' exit code " + exitCode;
    }
}
