/*
 * Logs, through the shared ViaLogger, each process's joined command line and working folder before
 * it starts, then its exit value once it finishes.
 */
package via;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.listener.ProcessListener;

import lorlerix.analysis.utils.ViaLogger;

/**
 * Logs each process that a ProcessRunner starts, and how it ended.
 */
final class ExecutionListener extends ProcessListener {

    /**
     * Kept by beforeStart because afterFinish is handed no command to name.
     */
    private String command;

    @Override
    public void beforeStart(ProcessExecutor executor) {
        command = String.join(" ", executor.getCommand());
        ViaLogger.getInstance().log("running " + command + " in " + executor.getDirectory());
    }

    @Override
    public void afterFinish(Process process, ProcessResult result) {
        ViaLogger.getInstance().log(command + " exited with " + result.getExitValue());
    }
}
