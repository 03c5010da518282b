package unnamed;

public final class CommandRunner extends AbstractCommandExecutor {
    public String baseCommand = null;

    /**
     * runs command (quoted command + quoted single parameter), return output and throws exceptions according to exit code if error
     * @param command quoted command to run
     * @param param single quoted parameter
     * @return output
     */
    public final String runQuoted(final String command, final String param) {
        // Overwrites the prefix on each call, so changing baseCommand applies to the next run.
        commandPrefix = this.baseCommand;
        // Both parts are quoted so execute keeps each one as a single word even when it contains
        // spaces.
        return execute(String.format("\"%s\" \"%s\"", command, param));
    }
}
