/*
 * Chooses a .NET target framework from the SDK list the dotnet CLI prints, falling back to
 * NETCOREAPP2_1 when no line matches; failing to start or wait for the process becomes a
 * RuntimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public final class DotnetFrameworkDetector {

    public static final TargetFramework DEFAULT_FRAMEWORK = TargetFramework.NETCOREAPP2_1;

    public static TargetFramework detectFramework() {
        final List<String> installedSdks = readInstalledSdks();
        for (String sdk : installedSdks) {
            if (sdk.startsWith("2.1")) {
                return TargetFramework.NETCOREAPP2_1;
            } else if (sdk.startsWith("3")) {
                return TargetFramework.NETCOREAPP3_0;
            }
        }
        return DEFAULT_FRAMEWORK;
    }

    private static List<String> readInstalledSdks() {
        final String[] command = {"dotnet", "--list-sdks"};
        final ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);

        try {
            final Process process = pb.start();
            process.waitFor(60, TimeUnit.SECONDS);
            return IOUtils.readLines(new InputStreamReader(process.getInputStream()));
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException("Failed to resolve dotnet core framework, supported major versions: 2.1+ " +
                    "and 3.0+" + e.getMessage());
        }
    }
}
