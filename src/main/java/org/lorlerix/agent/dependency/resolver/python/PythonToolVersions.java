package org.lorlerix.agent.dependency.resolver.python;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.utils.command.ToolVersion;
import org.lorlerix.utils.metrics.MetricsUtils;

/**
 * Records the versions of the Python tools a resolution runs.
 */
public final class PythonToolVersions {

    /** "pip 23.0.1 from /usr/lib/python3/dist-packages/pip (python 3.11)". */
    private static final Pattern PIP_VERSION = Pattern.compile("^pip (\\S+) .*\\(python (\\S+)\\)\\s*$");

    private PythonToolVersions() {
    }

    /**
     * Runs {@code <pip> --version} once per metric and records the pip version and the version of
     * the python it runs under.
     */
    public static void recordPipVersions(String pipMetric, String pythonMetric, String dir, List<String> pipCommand) {
        if (MetricsUtils.hasPMVersion(pipMetric) || pipCommand == null || pipCommand.isEmpty()) return;
        String[] command = pipCommand.toArray(new String[pipCommand.size() + 1]);
        command[command.length - 1] = "--version";
        for (String line : ToolVersion.output(dir, command)) {
            Matcher m = PIP_VERSION.matcher(line.trim());
            if (m.matches()) {
                MetricsUtils.recordPMVersion(pipMetric, m.group(1));
                MetricsUtils.recordPMVersion(pythonMetric, m.group(2));
                return;
            }
        }
    }

    /** Records the version the command prints, once per metric. */
    public static void recordToolVersion(String metric, String dir, String... command) {
        if (MetricsUtils.hasPMVersion(metric)) return;
        String version = ToolVersion.probe(dir, command);
        if (version != null) MetricsUtils.recordPMVersion(metric, version);
    }
}
