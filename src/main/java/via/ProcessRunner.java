package via;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

import lorlerix.analysis.utils.ViaLogger;

public final class ProcessRunner {
    public ProcessExecutor executor;
    public String output;
    /**
     * -1 means unset, and run then waits 60000 ms.
     */
    public int timeoutMillis = -1;

    /**
     * directory is the working directory and is not part of the command; only args are run.
     */
    public ProcessRunner(String directory, String... args) {
        this.executor = new ProcessExecutor(args).directory(new File(directory)).redirectErrorStream(true).readOutput(true);
    }

    public ProcessRunner(String[] args) {
        this.executor = new ProcessExecutor(args).redirectErrorStream(true).readOutput(true);
    }

    /**
     * On timeout the process is killed forcibly and TimeoutException is thrown. I/O or interrupt
     * failures are wrapped in RuntimeException. Output combines stderr and stdout, decoded as
     * UTF-8.
     */
    public final int run() throws TimeoutException {
        ExecutionListener listener = new ExecutionListener();
        int exitCode = 0;
        try {
            long timeoutMs = this.timeoutMillis != -1 ? this.timeoutMillis : 60000L;
            ProcessResult result = this.executor.setMessageLogger(this::logMessage).timeout(timeoutMs, TimeUnit.MILLISECONDS).stopper(Process::destroyForcibly).addListener(listener).execute();
            this.output = result.outputUTF8();
            exitCode = result.getExitValue();
        }
        catch (IOException | InterruptedException ex) {
            ViaLogger.getInstance().error(ex.getClass() + " thrown. " + ex.getMessage());
            throw new RuntimeException("Failed executing process ", ex);
        }
        return exitCode;
    }

    private void logMessage(Logger logger, String str, Object[] args) {
        // Literal percent signs are escaped and the logger's "{}" placeholders become "%s", so
        // String.format substitutes only the arguments.
        String s = str.replace("%", "%%").replace("{}", "%s");
        ViaLogger.getInstance().log(String.format(s, args));
    }
}
