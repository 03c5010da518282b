/*
 * Builds a wheel of vulnpkg, serves it from a local package index that pip is pointed at, and
 * starts a StandInService whose data lists the wheel's sha1 under two CVEs. Two tests run the
 * whole start in-process on a generated pip project and read its printed report. One test calls
 * the python analysis directly on a prepared application folder, and one launches
 * examples/Reachability.java in a separate JVM. Everything built in start() is shared by every
 * test, and stop() puts back the command environment captured before pip was redirected.
 */
package lorlerix.analysis.vulnerabilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.dependency.resolver.python.PythonPackages;
import org.lorlerix.utils.command.Command;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.StandInService;
import lorlerix.analysis.utils.ViaLogger;

/**
 * The reachability analysis of a pip project from the start: its own code calls a function of
 * the package vulnpkg through one of its own functions; nothing calls the package's other one,
 * and a third vulnerability names a function that the package does not have.
 */
class PythonVulnerabilitiesAnalysisTest {

    /**
     * Static, so JUnit gives one folder for the whole class and the index and service files
     * outlive each test's own folder.
     */
    @TempDir
    static Path files;
    private static StandInService service;
    private static HttpServer index;
    private static Map<String, String> environment;
    private static String sha1;

    @BeforeAll
    static void start() throws Exception {
        Map<String, String> vulnpkg = new HashMap<>();
        vulnpkg.put("vulnpkg/__init__.py", "");
        vulnpkg.put("vulnpkg/core.py", "def danger(value):\n    return value\n\n\ndef safe(value):\n    return value\n");
        vulnpkg.put("vulnpkg-1.0.dist-info/METADATA", "Metadata-Version: 2.1\nName: vulnpkg\nVersion: 1.0\n");
        vulnpkg.put("vulnpkg-1.0.dist-info/WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n");
        vulnpkg.put("vulnpkg-1.0.dist-info/RECORD", "");
        Path wheel = PythonPackages.zip(files.resolve("index/vulnpkg-1.0-py3-none-any.whl"), vulnpkg);
        PythonPackages.pipdeptree(files.resolve("index"));
        index = PythonPackages.index(files.resolve("index"));
        // Captured before usePipEnvironment so that stop() can set the global command environment
        // back.
        environment = Command.getGlobalCustomEnvironment();
        PythonPackages.usePipEnvironment(PythonPackages.url(index), files.resolve("index"));
        service = new StandInService(Files.createDirectories(files.resolve("service")));
        // Taken from the wheel file itself, so the service's data below matches the wheel that the
        // report names.
        sha1 = DigestUtils.sha1Hex(Files.readAllBytes(wheel));
        // CVE-1 lists danger and safe, and CVE-2 lists nowhere, which core.py does not define;
        // "elements" is left empty and the functions go in vulnerableEntities.
        service.data("{\"vulnerabilities\": {\"" + sha1 + "\": [{\"name\": \"CVE-1\", \"elements\": [],"
                + " \"vulnerableEntities\": [{\"element\": \"vulnpkg.core.danger\"}, {\"element\": \"vulnpkg.core.safe\"}]},"
                + " {\"name\": \"CVE-2\", \"elements\": [], \"vulnerableEntities\": [{\"element\": \"vulnpkg.core.nowhere\"}]}]}}");
    }

    @AfterAll
    static void stop() {
        Command.setGlobalCustomEnvironment(new HashMap<>(environment));
        index.stop(0);
        service.stop();
    }

    /**
     * Writes a pip project whose requirements.txt names vulnpkg and whose main.py is the given
     * code, then runs the start against the service and local index with impact analysis on.
     */
    private static String scan(Path folder, String main) throws Exception {
        Path project = Files.createDirectories(folder.resolve("project"));
        Files.writeString(project.resolve("requirements.txt"), "vulnpkg\n");
        Files.writeString(project.resolve("main.py"), main);
        return StandInService.start(folder, "projectName=demo", "apiKey=org", "userKey=user", "wss.url=" + service.agentUrl,
                "python.path=/usr/bin/python3", "python.indexUrl=" + PythonPackages.url(index), "pip.ignoreScripts=false",
                "enableImpactAnalysis=true");
    }

    @Test
    void startTellsTheReachableElementWithItsTraceFromTheUnreachableOne(@TempDir Path folder) throws Exception {
        String output = scan(folder, "from vulnpkg.core import danger\n\n\ndef helper(value):\n    return danger(value)\n\n\n"
                + "def run():\n    return helper(1)\n");

        // (?s) lets .* cross line ends so each expected line may sit anywhere in the output;
        // [^\n]* allows any prefix before the trace on the next line.
        assertTrue(output.matches("(?s).*CVE-1 \\S+/vulnpkg/core.py@@@&&&danger%%%vulnpkg/core/danger in vulnpkg-1.0-py3-none-any.whl: reachable\n"
                + "[^\n]*    trace: main \\(\\S+/project/main.py\\) APPLICATION -> main.helper \\(\\S+/project/main.py:5\\) APPLICATION"
                + " -> vulnpkg.core.danger \\(\\S+/vulnpkg/core.py:1\\) EXTENSION\n.*"), output);
        assertTrue(output.matches("(?s).*CVE-1 \\S+/vulnpkg/core.py@@@&&&safe%%%vulnpkg/core/safe in vulnpkg-1.0-py3-none-any.whl: not reachable\n.*"), output);
        // nowhere is absent from core.py, so it is reported not analysed rather than not
        // reachable.
        assertTrue(output.matches("(?s).*CVE-2 \\S+/vulnpkg/core.py@@@%%%vulnpkg/core/nowhere in vulnpkg-1.0-py3-none-any.whl: not analysed\n.*"), output);
    }

    /**
     * The application folder "app" (its main.py as in the start) and the package's sources in
     * "site/vulnpkg", beside a file with a syntax error; gives the package's folder.
     */
    private static Path application(Path folder) throws Exception {
        Files.createDirectories(folder.resolve("app"));
        Files.writeString(folder.resolve("app/main.py"), "from vulnpkg.core import danger\n\n\ndef run():\n    return danger(1)\n");
        // broken.py lies beside app, not in it; the direct-analysis test still expects its result
        // with this file present.
        Files.writeString(folder.resolve("broken.py"), "def broken(:\n");
        Path vulnpkg = Files.createDirectories(folder.resolve("site/vulnpkg"));
        Files.writeString(vulnpkg.resolve("__init__.py"), "");
        Files.writeString(vulnpkg.resolve("core.py"), "def danger(value):\n    return value\n\n\ndef safe(value):\n    return value\n");
        return vulnpkg;
    }

    @Test
    void analysisTakesTheApplicationFolderAloneAndNoFileOfAnotherType(@TempDir Path folder) throws Exception {
        Path vulnpkg = application(folder);
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates(null, "app", null));
        FSAgentServer server = new FSAgentServer(project, new LorlerixService("test", "1", "1", service.agentUrl), "org", "user");
        DependencyInfo dependency = new DependencyInfo(null, "vulnpkg", null);
        // The dependency points at the unpacked package folder but carries the wheel's sha1, so
        // the service's data for that sha1 applies to it.
        dependency.setSystemPath(vulnpkg.toString());
        dependency.setSha1(sha1);
        dependency.initAnalysisInputs();
        VulnerabilitiesAnalysis analysis = VulnerabilitiesAnalysis.getAnalysis("python", 0);

        // A text file is refused, while the app folder is accepted before runAnalysis is called.
        assertFalse(analysis.checkFile(Files.writeString(folder.resolve("notes.txt"), "notes\n").toFile()));
        assertTrue(analysis.checkFile(folder.resolve("app").toFile()));
        String result = String.join("\n", analysis.runAnalysis(server, List.of(dependency), Collections.emptyMap()));
        assertTrue(result.contains("vulnpkg/core.py@@@&&&danger%%%vulnpkg/core/danger in vulnpkg: reachable"), result);
    }

    @Test
    void analysisRunsFromATemporaryFolderWithASpace(@TempDir Path folder) throws Exception {
        Path vulnpkg = application(folder);
        Path temporary = Files.createDirectories(folder.resolve("temporary folder"));
        // The java launcher runs the Reachability.java source directly with type python, level 0,
        // the app folder, the service URL, both keys, and the package folder joined to its sha1 by
        // '='.
        ProcessBuilder example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Paths.get(System.getProperty("basedir", ".."), "examples", "Reachability.java").toString(),
                "python", "0", "app", service.agentUrl, "org", "user", vulnpkg + "=" + sha1)
                .directory(folder.toFile()).redirectErrorStream(true);
        // The child JVM reads JAVA_TOOL_OPTIONS, so its temporary directory becomes a folder whose
        // name holds a space, quoted so it stays one value.
        example.environment().put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=\"" + temporary + "\"");
        Process run = example.start();
        // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
        String output = new String(run.getInputStream().readAllBytes());
        run.waitFor();

        assertTrue(output.contains("vulnpkg/core.py@@@&&&danger%%%vulnpkg/core/danger in vulnpkg: reachable"), output);
    }

    @Test
    void applicationFileWithASyntaxErrorIsReportedAndTheScanEnds(@TempDir Path folder) throws Exception {
        // main.py cannot be parsed, so the scan is expected to log EUA270, leave danger not
        // analysed, and still print its exit line.
        String output = scan(folder, "def broken(:\n");

        // The logger is one shared instance, so this searches messages left by earlier tests too.
        assertTrue(ViaLogger.getInstance().getMessages().stream().anyMatch(message -> message.toString().contains("EUA270")));
        assertTrue(output.contains("CVE-1 vulnpkg.core.danger in vulnpkg-1.0-py3-none-any.whl: not analysed"), output);
        assertTrue(output.contains("Process finished with exit code"), output);
    }
}
