/*
 * Unchecked exception for a process that ended with a non-zero exit code; getMessage shows the
 * command and code, while the captured text is only in the public output field.
 */
package unnamed;

public final class CommandFailedException extends RuntimeException {
    private final String command;
    public final int exitCode;
    public final String output;

    public CommandFailedException(final String command, final int exitCode, final String output) {
        this.command = command;
        this.exitCode = exitCode;
        this.output = output;
    }

    @Override
    public final String getMessage() {
        return String.format("Command %s exited with code %d", this.command, this.exitCode);
    }
}
