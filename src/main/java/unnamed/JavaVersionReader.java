/*
 * Runs the given command in the given folder and keeps the first quoted version string from its
 * output. The version field stays null until read succeeds.
 */
package unnamed;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.zeroturnaround.exec.ProcessExecutor;

/**
 * Runs a Java's version command and reads the version it prints ("1.8.0_392", "17.0.15").
 */
public class JavaVersionReader {

    /**
     * In output such as openjdk version "17.0.15", group 1 captures 17.0.15, the text between the
     * quotes.
     */
    private static final Pattern VERSION = Pattern.compile("version \"([^\"]+)\"");

    private final String dir;
    private final String[] command;
    public String version;

    public JavaVersionReader(String dir, String[] command) {
        this.dir = dir;
        this.command = command;
    }

    @SneakyThrows
    public void read() {
        // The error stream is merged into the output because java -version prints to stderr.
        // Without the merge the output would be empty and nothing would match.
        String output = new ProcessExecutor(command).directory(new File(dir)).redirectErrorStream(true).readOutput(true).execute().outputUTF8();
        Matcher matcher = VERSION.matcher(output);
        if (!matcher.find()) {
            // With no match, read fails and leaves version unchanged.
            throw new JdepsException("No Java version in the output of " + String.join(" ", command) + ": " + output);
        }
        version = matcher.group(1);
    }
}
