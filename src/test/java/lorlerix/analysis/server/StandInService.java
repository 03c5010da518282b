package lorlerix.analysis.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.lorlerix.fs.Main;

/**
 * The stand-in vulnerability service of stubs/service, started on a free port with its files in
 * a folder, and the start run against it.
 */
public final class StandInService {

    public final Path folder;
    public final String agentUrl;
    private final Process process;

    public StandInService(Path folder) throws IOException {
        this.folder = folder;
        // Without basedir, the script is looked up from the parent of the working folder.
        Path script = Paths.get(System.getProperty("basedir", ".."), "stubs", "service", "lorlerix_service.py");
        // Port 0 lets the service take a free port. Its stderr goes to requests.log in the folder.
        process = new ProcessBuilder("python3", script.toString(), "0", folder.resolve("data.json").toString(),
                folder.resolve("inventory.json").toString())
                .redirectError(folder.resolve("requests.log").toFile()).start();
        String listening = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        agentUrl = "http://" + listening.substring(listening.lastIndexOf(' ') + 1) + "/agent";
    }

    /**
     * Sets the service's data file.
     */
    public void data(String json) throws IOException {
        // This replaces the whole data file.
        Files.writeString(folder.resolve("data.json"), json);
    }

    public void stop() {
        // destroy does not wait for the process to end.
        process.destroy();
    }

    /**
     * Runs the start on the folder's "project" folder with the settings (key=value) and gives what
     * it printed.
     */
    public static String start(Path folder, String... settings) throws IOException {
        // The settings are joined by newlines, giving one key=value per line of the properties
        // file.
        Path config = Files.writeString(folder.resolve("config.properties"), String.join("\n", settings));
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // System.out is swapped for the whole JVM, so output from other threads is captured too.
        // The finally block restores it even when run throws.
        System.setOut(new PrintStream(output, true));
        try {
            Main.run(new String[]{"-c", config.toString(), "-d", folder.resolve("project").toString()});
        } finally {
            System.setOut(console);
        }
        return output.toString();
    }

    /**
     * Runs the start as a user does, in a JVM of its own from inside the folder's "project"
     * folder (-d .), with the settings, and gives what it printed.
     */
    public static String startInside(Path folder, String... settings) throws IOException, InterruptedException {
        Path config = Files.writeString(folder.resolve("config.properties"), String.join("\n", settings));
        Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), "-c", config.toString(), "-d", ".")
                .directory(folder.resolve("project").toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall the child. Stderr is
        // merged in, and the exit code is not checked.
        String output = new String(start.getInputStream().readAllBytes());
        start.waitFor();
        return output;
    }
}
