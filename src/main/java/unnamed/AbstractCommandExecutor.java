/*
 * Runs one external program per call to execute: the prefix and command text are split into
 * argument words, the program is started with ProcessExecutor in workingDirectory, and its stdout
 * is returned as UTF-8 text. A non-zero exit raises CommandFailedException carrying the captured
 * stderr, and any other failure is wrapped in a RuntimeException. Subclasses choose the prefix
 * through a constructor or by assigning the package-visible commandPrefix before calling execute.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public abstract class AbstractCommandExecutor {
    String commandPrefix;
    /**
     * Defaults to the system temp directory from commons-io; it is public, so callers may point it
     * elsewhere before a call.
     */
    public File workingDirectory = FileUtils.getTempDirectory();

    protected AbstractCommandExecutor(final String commandPrefix) {
        this.commandPrefix = commandPrefix;
    }

    protected AbstractCommandExecutor(final String commandPrefix, final File workingDirectory) {
        this.commandPrefix = commandPrefix;
        this.workingDirectory = workingDirectory;
    }

    protected AbstractCommandExecutor() {
        this.commandPrefix = null;
    }

    /**
     * Splits commandPrefix plus cmd into words. Quoted spans stay together, and everything else
     * splits on spaces. A null prefix becomes the literal word "null".
     */
    protected final String execute(final String cmd) {
        final String fullCmd = String.format("%s %s", commandPrefix, cmd);

        List<String> commandWords = new ArrayList<>();

        String cmdRest = fullCmd.trim();
        while (!cmdRest.isEmpty()) {
            // Example on a non-Windows system with prefix ls and cmd "a b" c: the middle branch
            // first emits ls and leaves "a b" c; here closingQuote is 3, the word a b is added and
            // the rest trims to c, which the last branch emits, giving [ls, a b, c]. On Windows
            // the same step keeps the quotes and adds "a b".
            if (cmdRest.startsWith("\"")) { // (1) a quoted word may contain spaces
                if (AnalysisUtils.isWindows()) {
                    // closingQuote is searched in the text after the opening quote, so the closing
                    // quote sits at closingQuote + 1 and the + 2 bound takes it into the word.
                    int closingQuote = cmdRest.substring(1).indexOf("\"");
                    commandWords.add(cmdRest.substring(0, closingQuote + 2));
                    cmdRest = cmdRest.substring(closingQuote + 2);
                } else { // other systems get the word without its quotes
                    int closingQuote = cmdRest.substring(1).indexOf("\"");
                    if (closingQuote < 0) { // a quote that is not closed runs to the end
                        cmdRest += "\"";
                        closingQuote = cmdRest.length() - 2;
                    }
                    commandWords.add(cmdRest.substring(1, closingQuote + 1));
                    cmdRest = cmdRest.substring(closingQuote + 2);
                }
            } else if (cmdRest.contains("\"")) {
                int splitAt = cmdRest.indexOf("\"");
                List<String> beforeQuote = Arrays.asList(cmdRest.substring(0, splitAt).split(" +"));
                commandWords.addAll(beforeQuote);
                cmdRest = cmdRest.substring(splitAt);
            } else {
                List<String> leftOver = Arrays.asList(cmdRest.split(" +"));
                commandWords.addAll(leftOver);
                cmdRest = "";
            }

            cmdRest = cmdRest.trim(); // must trim because the rest has a leading space from substring (if not used (1))
        }

        try (final ByteArrayOutputStream err = new ByteArrayOutputStream();) {
            ProcessResult result = new ProcessExecutor()
                    .directory(this.workingDirectory)
                    .command(commandWords)
                    .readOutput(true)
                    .setMessageLogger(MessageLoggers.NOP)
                    .redirectError(err)
                    .execute();
            String output = result.outputUTF8();
            String error = err.toString("UTF-8");

            int exitCode = result.getExitValue();
            if (exitCode != 0) {
                // The command text is the word list's toString, such as [ls, a b, c], and the
                // exception's output field receives stderr, not stdout.
                throw new CommandFailedException(commandWords.toString(), exitCode, error);
            }
            return output;
        } catch (CommandFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(String.format("Executor failed for command %s, message %s", fullCmd,
                    ex.getMessage()), ex);
        }
    }
}
