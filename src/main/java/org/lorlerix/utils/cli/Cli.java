package org.lorlerix.utils.cli;

import java.util.Collections;
import java.util.List;

import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.command.CommandUtils;

/**
 * Runs commands through Command, one new Command a run, and keeps the error state of the last run.
 */
public class Cli {

    /**
     * Every run overwrites this, so it reflects only the most recent command.
     */
    private boolean errorInProcess;

    /**
     * Runs the command in the folder and returns its output lines.
     */
    public List<String> runCmd(String directory, String[] args) {
        Command command = new Command(directory, args);
        // Output is still returned when the command fails. Callers check isErrorInProcess to tell
        // the cases apart.
        errorInProcess = !command.execute();
        List<String> lines = command.getOutputLines();
        // Never returns null. No output gives an empty list that cannot be changed.
        return lines == null ? Collections.emptyList() : lines;
    }

    /**
     * Runs the command in the folder; true when it succeeded.
     */
    public boolean runCmdWithoutOutput(String directory, String[] args) {
        Command command = new Command(directory, args);
        command.setReadOutput(false);
        errorInProcess = !command.execute();
        return !errorInProcess;
    }

    /**
     * Returns the same array that was passed in.
     */
    public String[] getCommandParams(String... words) {
        return words;
    }

    /**
     * Writes the command line to a script, runs it in the folder and returns its output lines.
     */
    public List<String> copyCommandToScriptAndExecute(String commandLine, String directory) {
        // The script path is the only argument, so the script must run by itself. That is why
        // createScriptFile adds a shebang and sets the executable flag.
        String script = CommandUtils.createScriptFile(Collections.singletonList(commandLine));
        return runCmd(directory, new String[]{script});
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }
}
