package org.lorlerix.utils.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.utils.OsUtils;

/**
 * Runs an external tool's command and extracts the first version-like token from its output.
 */

public final class ToolVersion {

    /** Default time to wait for a version probe. */
    static final long TIMEOUT_SECONDS = 10;

    /**
     * Needs at least major.minor, with an optional dash suffix; "git version 2.39.1-rc.2" gives
     * "2.39.1-rc.2".
     */
    private static final Pattern VERSION = Pattern.compile("\\b(\\d+\\.\\d+(?:\\.\\d+)*(?:-[\\w.]+)?)");
    // Unlike VERSION (which scans for embedded tokens), this only matches a whole line that IS a version
    // (optionally "v"-prefixed).
    private static final Pattern VERSION_LINE = Pattern.compile("^v?(\\d+\\.\\d+\\S*)$");

    private ToolVersion() {
    }

    /**
     * Runs the command and returns the first version-like token in its output, or {@code null} if
     * none can be parsed (tool missing, command failed, or no version in the output).
     */
    public static String probe(String directory, String... command) {
        return probe(directory, TIMEOUT_SECONDS, command);
    }

    static String probe(String directory, long timeoutSeconds, String... command) {
        return parse(output(directory, timeoutSeconds, command));
    }

    /**
     * Runs the command and returns its raw combined output (stdout then stderr), or an empty list if
     * it could not run or failed.
     */
    public static List<String> output(String directory, String... command) {
        return output(directory, TIMEOUT_SECONDS, command);
    }

    static List<String> output(String directory, long timeoutSeconds, String... command) {
        // A tool not on the PATH gives an empty list without starting a process, so probing absent
        // tools costs nothing.
        if (command.length == 0 || !OsUtils.isCommandOnPath(command[0])) {
            return Collections.emptyList();
        }
        // Failures are not reported, so a missing or broken optional tool adds no warnings or
        // failure records.
        Command cmd = new Command(directory, command).setReportFailures(false).setTimeout(timeoutSeconds);
        if (!cmd.execute()) {
            return Collections.emptyList();
        }
        List<String> lines = new ArrayList<>();
        if (cmd.getOutputLines() != null) {
            // Stdout comes first, so parse prefers a version printed there over one in stderr.
            lines.addAll(cmd.getOutputLines());
        }
        if (cmd.getErrorOutputLines() != null) {
            lines.addAll(cmd.getErrorOutputLines());
        }
        return lines;
    }

    /**
     * Finds the version on a dedicated output line -- a line that is exactly the version,
     * e.g. {@code 9.3.0} or {@code v9.3.0}. Returns the version, or {@code null} if no such line exists.
     */
    public static String parseVersionLine(List<String> lines) {
        for (String line : lines) {
            // Lines are trimmed before matching, so indentation or trailing spaces do not block a
            // match.
            Matcher matcher = (line == null) ? null : VERSION_LINE.matcher(line.trim());
            if (matcher != null && matcher.find()) {
                // The matched line is run through VERSION again to drop trailing text, e.g.
                // "v9.3.0+build" gives "9.3.0".
                return parse(Collections.singletonList(matcher.group(1)));
            }
        }
        return null;
    }

    /**
     * Extracts the first version-like token from the first line that carries one, checking the
     * given line groups in order. Returns {@code null} if none is found.
     */
    @SafeVarargs
    public static String parse(List<String>... outputs) {
        for (List<String> lines : outputs) {
            if (lines == null) {
                continue;
            }
            for (String line : lines) {
                if (line == null) {
                    continue;
                }
                Matcher matcher = VERSION.matcher(line);
                // Takes the first match of the first line that has one; later lines are never
                // checked.
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }
}
