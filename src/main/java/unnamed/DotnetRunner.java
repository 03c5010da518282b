/*
 * Runs a published .NET assembly through the dotnet host and returns its console output.
 * runAssembly builds the dll path from the build directory's name and the target framework's
 * moniker. It puts "dotnet" and that path before the stored arguments and passes the command to
 * execute, which runs it in workDir. targetFramework must be non-null by then, since its moniker
 * is read.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DotnetRunner {

    /**
     * Working directory of the targeted app
     */
    private final String workDir;
    /**
     * Args for the runner, each should be a token
     */
    private final String[] args;
    /**
     * Logger, can be null
     */
    private final Consumer<String> logger;
    /**
     * The target framework
     */
    private TargetFramework targetFramework;

    /**
     * @param workDir working directory of the targeted app
     * @param args    args for the runner
     */
    public DotnetRunner(final String workDir, TargetFramework targetFramework, final String... args) {
        // Delegates workDir and the null-filtered args to the private constructor, then sets
        // targetFramework, which that constructor does not take.
        this(workDir, Arrays.stream(args)
                .filter(Objects::nonNull)
                .toArray(String[]::new));

        this.targetFramework = targetFramework;
    }

    private DotnetRunner(final String workDir, final String... args) {
        this.workDir = workDir;
        this.args = Arrays.stream(args)
                .filter(Objects::nonNull)
                .toArray(String[]::new);
        this.logger = null;
    }

    /**
     * Gives a path relative to the build directory. For example, moniker netcoreapp3.1 and name
     * App give bin/Release/netcoreapp3.1/publish/App.dll, with File using the platform separator.
     */
    private static String dllPath(String moniker, final String name) {
        final var relative = String.format("bin/Release/%s/publish/%s.dll", moniker, name);
        return new File(relative).getPath();
    }

    /**
     * @param buildDir the .NET project to be executed
     * @return combined output of the executed assembly
     */
    public final String runAssembly(final File buildDir) {
        final var assemblyName = buildDir.getName();
        final var dllPath = AnalysisUtils.canonicalPathOf(new File(buildDir, dllPath(targetFramework.moniker, assemblyName)));
        // The final command is dotnet, the dll path, then the stored args, e.g. {dotnet,
        // /b/App/…/App.dll, a, b}.
        return execute(prependArgs(new String[]{"dotnet", dllPath}, args));
    }

    private static String[] prependArgs(final String[] prefix, final String[] postfix) {
        final var result = new String[prefix.length + postfix.length];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(postfix, 0, result, prefix.length, postfix.length);
        return result;
    }

    private String execute(String[] cmd) {
        final var processBuilder = new ProcessBuilder(cmd)
                .directory(new File(workDir));
        // Merging stderr into stdout lets one reader drain all output, so error text appears in
        // the result.
        processBuilder.redirectErrorStream(true);

        try {
            final var sb = new StringBuilder();
            final var process = processBuilder.start();

            try (final var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (var line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are appended without separators, so the returned text has no line
                    // breaks.
                    sb.append(line);
                }
            }

            process.waitFor(60, TimeUnit.SECONDS);

            // A nonzero exit becomes an IOException carrying the output. The catch below wraps it,
            // like any other failure, into a RuntimeException naming the command and directory.
            if (process.exitValue() != 0) {
                throw new IOException(sb.toString());
            }

            return sb.toString();
        } catch (final InterruptedException | IOException e) {
            throw new RuntimeException(String.format("Failed executing command %s in path %s due to %s",
                    String.join(" ", cmd), workDir, e.getMessage()));
        }
    }
}
