/*
 * Runs one external process per instance. The constructor shortens paths and sets defaults: both
 * streams are saved, read and printed, the OS prefix is on, and the timeout is copied from the
 * global value. Fluent setters adjust these settings. execute starts the process with stdout and
 * stderr redirected to uniquely named log files in a temp folder, waits up to the timeout, then
 * reads the files back into line lists and logs them. A start error, timeout, non-zero exit or
 * thrown exception sets errorInProcess; when reportFailures is on, failures are recorded for
 * callers in a resolver namespace. The getters report results only after execute.
 */
package org.lorlerix.utils.command;

import com.jezhumble.javasysmon.JavaSysMon;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.engineStats.FailType;
import org.lorlerix.utils.engineStats.Failure;
import org.lorlerix.utils.engineStats.Stats;
import org.lorlerix.utils.failures.CommandFail;
import org.lorlerix.utils.failures.Failures;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.UniqueNamesGenerator;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.ScaRes;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

/**
 * Executes command and save the stdout and errors to two different log files.
 */

public class Command {

    /**
     * Shared by all instances; warnWithQuickDebug also mirrors each warning to quickModeLogger at
     * debug level.
     */
    private final static Logger logger = LoggerFactory.getLogger(Command.class);
    private final static Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    /**
     * Message for the exception execute raises when the executed flag is already set.
     */
    private static final String CANNOT_RUN_MORE_THAN_ONCE = "Cli command runner cannot run more than once, please create new instance";

    /**
     * Static, so printToLog keeps one command's lines together even when several instances log
     * from different threads at once.
     */
    private static final Object lock = new Object();
    /**
     * In seconds; 900 is fifteen minutes. It is copied into timeout by the constructor, so
     * changing it only affects commands built afterwards.
     */
    private static long globalTimeout = 900L;
    /**
     * Applied to every process before the per-instance customEnvironment, so on a duplicate key
     * the per-instance value wins.
     */
    private static Map<String, String> globalCustomEnvironment = new HashMap<>();

    private long timeout;
    private String directory;
    private String pathToTemp;
    private Map<String, String> customEnvironment = null;
    private boolean addOsPrefix;
    private boolean executed;
    private boolean saveErrors;
    private boolean saveOutput;
    private boolean printOutput;
    private boolean printErrors;
    private boolean readOutput;
    private boolean readErrors;
    private List<String> args;
    /**
     * Used only for log text. It starts as the same list object as args, so changes to args also
     * show in the logs until setPrintableArgs or setArgs splits them.
     */
    private List<String> printableArgs;
    private File outputFile;
    private File errorOutputFile;
    private List<String> outputLines;
    private List<String> errorOutputLines;
    private Process process;
    /**
     * Never cleared by execute; once set it stays true, and isErrorInProcess reports it.
     */
    private boolean errorInProcess;
    /**
     * Set only when waitFor runs out. The failure reporters then substitute fixed codes for the
     * exit status.
     */
    private boolean timeOutErrorInProcess;
    private boolean appendFailure;
    private boolean reportFailures;
    private CmdRes cmdRes;

    /**
     * Constructor.
     *
     * @param directory The directory to run the command in.
     * @param parameters The parameters for the command.
     */
    public Command(String directory, String... parameters) {
        this(directory, Arrays.asList(parameters));
    }

    /**
     * Constructor.
     *
     * @param directory The directory to run the command in.
     * @param parameters The parameters for the command.
     */
    public Command(String directory, List<String> parameters) {
        // The parameters are copied into a LinkedList before shortening. The varargs constructor
        // passes a fixed-size Arrays.asList view, and insertPrefix and addArgs must be able to add
        // elements.
        args = CommandUtils.shortenPathsInArgs(new LinkedList<>(parameters));
        // The aliasing is deliberate: insertPrefix compares the two by identity so the Windows
        // prefix is not added twice to the same list.
        printableArgs = args;

        // Only the constructor shortens the directory; setDirectory stores its value unchanged.
        this.directory = CommandUtils.getShortPath(directory);
        saveOutput = true;
        saveErrors = true;
        printOutput = true;
        readOutput = true;
        printErrors = true;
        readErrors = true;
        addOsPrefix = true;

        outputLines = new LinkedList<>();
        errorOutputLines = new LinkedList<>();

        timeout = globalTimeout;
        process = null;
        appendFailure = true;
        reportFailures = true;
        cmdRes = null;
    }

    /**
     * The order of steps matters. The temp folder is created first, then the repeat guard is
     * checked, the prefix inserted, the instance marked as executed and the process run. Any
     * exception is turned into errorInProcess instead of being thrown.
     */
    public boolean execute() {
        // Reassigned on every call, so a value given to setPathToTemp beforehand is overwritten. A
        // repeated call still creates a folder before the guard rejects it.
        pathToTemp = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_CMD);
        try {
            if (executed) {
                throw new MultipleExecutionException(CANNOT_RUN_MORE_THAN_ONCE);
            }

            // The prefix is applied here rather than in the constructor, so setAddOsPrefix and
            // addArgs calls made after construction still take effect.
            if (addOsPrefix) {
                insertPrefix();
            }

            // Set before the process starts, so an instance whose start fails is still marked as
            // executed.
            executed = true;

            executeProcess();
        } 
        catch (Exception e) {
            logger.debug("Command - execute: ",e);
            // Catching InterruptedException clears the thread's interrupt status; re-setting it
            // lets callers higher up still see the interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // A run that threw (a repeated execution, an interrupted wait) failed; the finally
            // block records it.
            errorInProcess = true;
        } 
        finally {
            // Done in finally so output is read after failures and timeouts too. When saveOutput
            // is false the log file is never written, and getLinesOfFile returns an empty list.
            if (readOutput) {
                outputLines = getLinesOfFile(outputFile);
               
                if (printOutput) {
                    printToLog(outputLines, "output");
                }
            }
            if (readErrors) {
                errorOutputLines = getLinesOfFile(errorOutputFile);
                
                // Error lines are logged only when reportFailures is on, so quiet commands produce
                // no warnings.
                if (printErrors && reportFailures) {
                    printToLog(errorOutputLines, "error");
                }
            }
            // Failures, thrown ones included, are recorded here. Index 2 of the stack trace is
            // taken as the caller of execute (0 is getStackTrace, 1 is execute); failures are
            // attributed by that caller's class name, so wrapping execute in another method would
            // change the resolver recorded.
            if (errorInProcess) {
                appendEngineStatsCommandFailure(Thread.currentThread().getStackTrace()[2]);
                appendPackageManagerCommandFailure(Thread.currentThread().getStackTrace()[2]);
            }
        }

        // True only when the process started, finished within the timeout and exited with 0.
        return !isErrorInProcess();
    }

    /**
     * Adding prefix to command to execute inline instead.
     */
    private void insertPrefix() {
        // On Windows the command runs through cmd /c. For example, [npm, install] becomes [cmd,
        // /c, npm, install]. Inserting at index 0 in reverse order puts "/c" second.
        if (OsUtils.isWindows()) {
            args.add(0, "/c");
            args.add(0, "cmd");
            // Only a separate printable list needs its own prefix; when it aliases args, the
            // inserts above already changed it.
            if (args != printableArgs) {
                printableArgs.add(0, "/c");
                printableArgs.add(0, "cmd");
            }
        }
    }

    /**
     * Print the process output/error to logger.
     *
     * @param outputLines        -  command out/err lines
     * @param mode               - out/err mode
     */
    private void printToLog(List<String> outputLines, String mode) {
        synchronized (lock) {
            if (outputLines == null || outputLines.isEmpty()) {
                return;
            }
            // One header line per stream, followed by numbered lines counted from 1.
            logger.debug("Command result {} lines for '{}':", mode, executedCommandString(printableArgs));
            int lineIndex = 1;
            for (String currLine : outputLines) {
                printLineByMode(mode, currLine, lineIndex);
                lineIndex++;
            }
        }
    }

    /**
     * Returns an empty list, never null, when the file was not created, does not exist or is
     * empty.
     */
    private List<String> getLinesOfFile(File outputLogFile) {
        List<String> output = new LinkedList<>();
        if (outputLogFile != null && outputLogFile.exists() && outputLogFile.length() > 0) {
            output = FilesUtils.readFileAsList(outputLogFile.getAbsolutePath());
        }
        return output;
    }

    private void printLineByMode(String mode, String currLine, int lineIndex) {
        // Output lines go to debug and error lines to warn; any other mode string logs nothing.
        if (mode.equals("output")) {
            logger.debug("Read line #{}: {}", lineIndex, currLine);
        } else if (mode.equals("error")) {
            warnWithQuickDebug("Read error line #{}: {}", lineIndex, currLine);
        }
    }

    private void executeProcess() throws InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(args);
        // The inherited environment is extended by the global map first and then by the
        // per-instance map, so later puts override earlier ones.
        pb.environment().putAll(globalCustomEnvironment);
        if (customEnvironment != null) {
            pb.environment().putAll(customEnvironment);
        }

        // A null directory leaves the child in the JVM's working directory.
        if (directory != null) {
            pb.directory(new File(directory));
        }

        // Unique names keep concurrent commands that share a temp folder from writing to the same
        // files.
        outputFile = new File(pathToTemp, UniqueNamesGenerator.createUniqueName("cmdOutput", ".log"));
        errorOutputFile = new File(pathToTemp, UniqueNamesGenerator.createUniqueName("error", ".log"));
        String redirectToNull = (OsUtils.isWindows()) ? "nul" : "/dev/null";

        if (saveErrors) {
            pb.redirectError(errorOutputFile);
        } else {
            pb.redirectError(new File(redirectToNull));
        }
        if (saveOutput) {
            pb.redirectOutput(outputFile);
        } else {
            pb.redirectOutput(new File(redirectToNull));
        }
        // Stdin comes from the null device, so a process that waits for input gets end-of-file
        // instead of blocking until the timeout.
        pb.redirectInput(new File(redirectToNull));

        logger.debug("Command - executeProcess - timeout set to {}s", timeout);

        String cmdString = executedCommandString(printableArgs);
        logger.debug("Command - executeProcess - start execute command '{}' in '{}'", cmdString, directory);

        try {
            // The IOException path (for example, an executable that cannot be found) returns
            // before any wait. process stays null, so getExitStatus later reports 0.
            process = pb.start();
        } catch (IOException e) {
            errorInProcess = true;
            warnFailure("Command - executeProcess - Command '{}' run Failed, Exception: {}", cmdString, e.getMessage());
            return;
        }
        // waitFor returns false when the timeout expires, and throws InterruptedException to
        // execute if the thread is interrupted.
        boolean success = process.waitFor(timeout, TimeUnit.SECONDS);

        if (!success) {
            warnFailure("Command - executeProcess - Timeout while running command {}, timeout = {} seconds", cmdString, timeout);
            errorInProcess = true;
            timeOutErrorInProcess = true;
        }

        // In practice this is the timeout case. On Windows the whole process tree is killed,
        // because destroying only the cmd wrapper could leave its child running; elsewhere only
        // the direct process is destroyed.
        if (process.isAlive() && errorInProcess) {
            warnFailure("Command - executeProcess - error executing command '{}' destroying process", cmdString);
            if (OsUtils.isWindows()) {
                long pid = getProcessID(process);
                if (pid > 0) {
                    JavaSysMon javaSysMonitor = new JavaSysMon();
                    javaSysMonitor.killProcessTree((int) pid, false);
                } else {
                    warnFailure("Could not destroy process ");
                }
            }
            process.destroy();
            return;
        }
        // Reached only when the process has finished, so getExitStatus returns its real exit value
        // here.
        if (getExitStatus() != 0) {
            warnFailure("Command - executeProcess - error in execute command '{}', Exit Status {}", cmdString, getExitStatus());
            errorInProcess = true;
        }
    }

    /**
     * Skipped entirely when neither a CmdRes target is set nor appendFailure is on.
     */
    private void appendPackageManagerCommandFailure(StackTraceElement trace) {
        if (!reportFailures) {
            return;
        }
        String className = trace.getClassName();

        if (cmdRes != null || appendFailure) {
            if (CommandUtils.isResolverNamespace(className)) {
                // For example, the class name a.b.resolver.npm.NpmResolver splits after
                // "resolver." into "npm.NpmResolver", and the first segment, "npm", is the package
                // manager. A class directly in the resolver package yields its own class name,
                // which is how AbstractDependencyResolver is excluded below.
                String packageManager = className.split("resolver\\.")[1].split("\\.")[0];
                if (!StringUtils.equalsIgnoreCase(packageManager, "AbstractDependencyResolver")) {

                    // The recorded command is built from args, not printableArgs, so it includes
                    // any Windows prefix and the arguments as actually run.
                    String cmd = String.join(" ", args);
                    if (cmdRes != null) {
                        // A timeout is recorded as type CMD_TIMEOUT with exit code 0; any other
                        // failure is CMD_EXECUTE with the process exit status.
                        ScaRes.getInstance().addCmdFailure(cmdRes, cmd, getErrorOutputLines().toString(), getOutputLines().toString(),
                                (timeOutErrorInProcess) ? ResTypeEnum.CMD_TIMEOUT : ResTypeEnum.CMD_EXECUTE,
                                (timeOutErrorInProcess) ? 0 : getExitStatus());

                    }
                    if (appendFailure) {
                        // Here a timeout is recorded as exit code 1 rather than 0.
                        CommandFail commandFail = new CommandFail(cmd, (timeOutErrorInProcess) ? 1 : getExitStatus());
                        Failures.getInstance().addFailure(packageManager, commandFail);
                    }
                }
            }
        }
    }

    private void appendEngineStatsCommandFailure(StackTraceElement trace) {
        if (!reportFailures) {
            return;
        }
        String className = trace.getClassName();

        if (CommandUtils.isResolverNamespace(className)) {
            String packageManager = className.split("resolver\\.")[1].split("\\.")[0];
            if (!StringUtils.equalsIgnoreCase(packageManager, "AbstractDependencyResolver")) {
                // The message uses stderr lines when any were read, and falls back to stdout lines
                // otherwise.
                Failure fail = new Failure(
                        (timeOutErrorInProcess) ? 1 : getExitStatus(),
                        (getErrorOutputLines().size() > 0) ? getErrorOutputLines().toString() : getOutputLines().toString(),
                        FailType.CommandFail);

                fail.addExtraInfo("Resolver", packageManager);
                fail.addExtraInfo("Command", String.join(" ", args));
                Stats.getInstance().addFailure(fail);
            }
        }
    }

    /**
     * First parses the pid from Process.toString. For example, "Process[pid=1234, exitValue=0]"
     * gives "Process[pid=1234" before the first ", ", and removing the prefix leaves 1234. If that
     * text is not a number, Windows process classes fall back to reading the native handle.
     * Returns -1 when neither route works.
     */
    public static long getProcessID(Process p) {
        long result = -1;
        try {
            result = Long.parseLong(p.toString().split(", ")[0].replace("Process[pid=", ""));
        } catch (NumberFormatException ex) {
            try {
                if (p.getClass().getName().equals("java.lang.Win32Process") ||
                        p.getClass().getName().equals("java.lang.ProcessImpl")) {
                    // Any reflection or native error, including denied access, is caught below and
                    // yields -1.
                    Field f = p.getClass().getDeclaredField("handle");
                    if (!f.isAccessible()) {
                        f.setAccessible(true);
                    }
                    long handle = f.getLong(p);
                    Kernel32 kernel = Kernel32.INSTANCE;
                    WinNT.HANDLE hand = new WinNT.HANDLE();
                    hand.setPointer(Pointer.createConstant(handle));
                    result = kernel.GetProcessId(hand);
                    // Resets the flag to false after reading the handle.
                    f.setAccessible(false);
                }
            } catch (Exception exc) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * With reportFailures off, failure messages are downgraded to debug so probe-style commands
     * stay quiet.
     */
    private void warnFailure(String format, Object... params) {
        if (reportFailures) {
            warnWithQuickDebug(format, params);
        } else {
            logger.debug(format, params);
        }
    }

    private void warnWithQuickDebug(String format, Object... params) {
        logger.warn(format, params);
        quickModeLogger.debug(format, params);
    }

    /**
     * Affects logging only; the process still runs args. After this call the two lists are
     * separate, so insertPrefix prefixes each one.
     */
    public Command setPrintableArgs(List<String> args) {
        printableArgs = args;
        return this;
    }

    /**
     * Sets the same field as setCustomEnvironment below, but returns this for chaining.
     */
    public Command setCustomEnvironmentVariables(Map<String, String> customEnvironment) {
        this.customEnvironment = customEnvironment;
        return this;
    }

    /**
     * In seconds; overrides the value copied from globalTimeout for this instance only.
     */
    public Command setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Turning this off stops every failure record, downgrades warnings to debug and hides stderr
     * lines in the log.
     */
    public Command setReportFailures(boolean reportFailures) {
        this.reportFailures = reportFailures;
        return this;
    }


    public Command setPrintErrors(boolean printErrors) {
        this.printErrors = printErrors;
        return this;
    }

    public Command setReadOutput(boolean readOutput) {
        this.readOutput = readOutput;
        return this;
    }

    public Command setReadErrors(boolean readErrors) {
        this.readErrors = readErrors;
        return this;
    }

    public Command setSaveErrors(boolean saveErrors) {
        this.saveErrors = saveErrors;
        return this;
    }

    public Command setSaveOutput(boolean saveOutput) {
        this.saveOutput = saveOutput;
        return this;
    }

    /**
     * Appends to args. By default the additions also appear in logged text, because printableArgs
     * is the same list.
     */
    public Command addArgs(String... parameters){
        CollectionUtils.addAll(getArgs(), parameters);
        return this;
    }

    public Command setPrintOutput(boolean printOutput) {
        this.printOutput = printOutput;
        return this;
    }

    /**
     * Returns the string representation of the total command executed in the command line.
     *
     * @param args arguments list
     * @return - the string represents the actual run that happened on the command line.
     */
    public String executedCommandString(List<String> args) {
        // Arguments containing whitespace are quoted for display only. For example, [git, commit,
        // -m, "my msg"] prints as git commit -m "my msg". The process itself receives each
        // argument separately.
        return args.stream()
                .map(arg -> arg.matches(".*\\s+.*") ? String.format("\"%s\"", arg) : arg)
                .collect(Collectors.joining(" "));
    }


    /**
     * Reads the exit value only once the process has ended; exitValue would throw while it is
     * still alive.
     */
    public int getExitStatus() {
        if (process != null && !process.isAlive()) {
            return process.exitValue();
        }

        // Also 0 when the process never started or still runs (an interrupted wait), so callers
        // must check isErrorInProcess too.
        return 0;
    }
    /**
     * Also true when output was never read or saved, because outputLines then keeps its initial
     * empty list.
     */
    public boolean isErrorOrEmptyOutput() {
        return isErrorInProcess() || CollectionUtils.isEmpty(outputLines);
    }

    /**
     * Returns null rather than an empty or missing file.
     */
    public File getOutputFile() {
        if(outputFile!=null && outputFile.exists() && outputFile.length() > 0){
            return outputFile;
        }
        return null;
    }

    public File getErrorOutputFile() {
        if(errorOutputFile!=null && errorOutputFile.exists() && errorOutputFile.length() > 0){
            return errorOutputFile;
        }
        return null;
    }

    /**
     * The int is widened into the long field, and only commands constructed afterwards pick it up.
     */
    public static void setGlobalTimeout(int timeoutSeconds) {
        globalTimeout = timeoutSeconds;
    }

    /**
     * Stores the caller's map itself; it is read at each process start.
     */
    public static void setGlobalCustomEnvironment(Map<String, String> environment) {
        globalCustomEnvironment = environment;
    }

    public static Map<String, String> getGlobalCustomEnvironment(){
        return Collections.unmodifiableMap(globalCustomEnvironment);
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * execute always reassigns pathToTemp, so this value does not survive a call to execute.
     */
    public void setPathToTemp(String pathToTemp) {
        this.pathToTemp = pathToTemp;
    }

    public void setCustomEnvironment(Map<String, String> customEnvironment) {
        this.customEnvironment = customEnvironment;
    }

    public void setAddOsPrefix(boolean addOsPrefix) {
        this.addOsPrefix = addOsPrefix;
    }

    /**
     * Setting this back to false lets execute run the same instance again.
     */
    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    /**
     * Replaces only args. printableArgs keeps the previous list, so logs show the old arguments.
     */
    public void setArgs(List<String> args) {
        this.args = args;
    }

    /**
     * executeProcess replaces this file with a new one whenever it runs.
     */
    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setErrorOutputFile(File errorOutputFile) {
        this.errorOutputFile = errorOutputFile;
    }

    public void setOutputLines(List<String> outputLines) {
        this.outputLines = outputLines;
    }

    public void setErrorOutputLines(List<String> errorOutputLines) {
        this.errorOutputLines = errorOutputLines;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    /**
     * execute never clears this flag, so setting it to true beforehand makes execute return false
     * even if the process succeeds.
     */
    public void setErrorInProcess(boolean errorInProcess) {
        this.errorInProcess = errorInProcess;
    }

    public void setTimeOutErrorInProcess(boolean timeOutErrorInProcess) {
        this.timeOutErrorInProcess = timeOutErrorInProcess;
    }

    public void setAppendFailure(boolean appendFailure) {
        this.appendFailure = appendFailure;
    }

    public void setCmdRes(CmdRes cmdRes) {
        this.cmdRes = cmdRes;
    }

    public String getDirectory() {
        return directory;
    }

    public String getPathToTemp() {
        return pathToTemp;
    }

    public Map<String, String> getCustomEnvironment() {
        return customEnvironment;
    }

    public boolean isAddOsPrefix() {
        return addOsPrefix;
    }

    public boolean isExecuted() {
        return executed;
    }

    public boolean isSaveErrors() {
        return saveErrors;
    }

    public boolean isSaveOutput() {
        return saveOutput;
    }

    public boolean isPrintOutput() {
        return printOutput;
    }

    public boolean isPrintErrors() {
        return printErrors;
    }

    public boolean isReadOutput() {
        return readOutput;
    }

    public boolean isReadErrors() {
        return readErrors;
    }

    public List<String> getArgs() {
        return args;
    }

    public List<String> getPrintableArgs() {
        return printableArgs;
    }

    public List<String> getOutputLines() {
        return outputLines;
    }

    public List<String> getErrorOutputLines() {
        return errorOutputLines;
    }

    public Process getProcess() {
        return process;
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    public boolean isTimeOutErrorInProcess() {
        return timeOutErrorInProcess;
    }

    public boolean isAppendFailure() {
        return appendFailure;
    }

    public boolean isReportFailures() {
        return reportFailures;
    }

    public CmdRes getCmdRes() {
        return cmdRes;
    }
}
