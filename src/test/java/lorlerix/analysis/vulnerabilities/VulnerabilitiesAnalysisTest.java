/*
 * Tests the reachability analysis for Java, JavaScript and .NET against one StandInService shared
 * by the class; each test writes the service's data, keyed by a dependency sha1, just before it
 * runs an analysis. Java tests compile a small Ant project around a jar holding Vuln, then run
 * either the whole start or an analysis picked by type and level through the run helpers. Those
 * helpers build an FSAgentServer, check the application and join the printed lines. JavaScript
 * tests lay out an app with a node_modules package, and .NET tests compile C# with mcs. Other
 * tests cover merging graph files from a folder, rejecting an unknown type, and leaving no
 * imports.json open.
 */
package lorlerix.analysis.vulnerabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;

import unnamed.DotFiles;
import via.AnalysisLevel;
import via.AnalysisTypeException;
import via.ErrorReporter;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.server.StandInService;
import lorlerix.analysis.utils.ViaLogger;

/**
 * The reachability analysis from the start, the choice of an analysis by type and level, and the
 * JavaScript analysis.
 */
class VulnerabilitiesAnalysisTest {

    /**
     * Static, so one folder and one service serve every test; service.data overwrites its single
     * data file, so each test sets its data just before its run.
     */
    @TempDir
    static Path serviceFolder;
    private static StandInService service;

    @BeforeAll
    static void startService() throws Exception {
        service = new StandInService(serviceFolder);
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    /**
     * Compiles the Java source (with debug information) into the folder.
     */
    static void compile(Path source, String code, Path out, String classPath) throws Exception {
        // Fails the test unless javac returns 0; -g keeps the line tables that traces such as
        // com.app.Main:6 depend on.
        Files.createDirectories(source.getParent());
        Files.writeString(source, code);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-cp", classPath, "-d", out.toString(), source.toString()));
    }

    /**
     * An Ant project: its class com.app.Main calls, through its method helper, com.lib.Vuln.bad
     * of its jar lib/vuln.jar (after instructions of more than one byte, on line 6); nothing calls
     * Vuln.good. Gives the jar.
     */
    static Path javaProject(Path folder) throws Exception {
        Path project = folder.resolve("project");
        compile(folder.resolve("lib/com/lib/Vuln.java"), "package com.lib;\npublic class Vuln {\n"
                + "    public static int bad(int s) { return s + 1; }\n    public static int good(int s) { return s; }\n}\n", folder.resolve("lib"), "");
        Path jar = Files.createDirectories(project.resolve("lib")).resolve("vuln.jar");
        // Closing the jar here finishes it before Main is compiled against it and before its sha1
        // is taken.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("com/lib/Vuln.class"));
            out.write(Files.readAllBytes(folder.resolve("lib/com/lib/Vuln.class")));
        }
        compile(project.resolve("src/com/app/Main.java"), "package com.app;\nimport com.lib.Vuln;\npublic class Main {\n"
                + "    static int run(int s) { return helper(s); }\n    static int helper(int s) {\n        int k = s * 1000; int r = Vuln.bad(k);\n"
                + "        return r;\n    }\n}\n",
                project.resolve("build/classes"), jar.toString());
        Files.writeString(project.resolve("build.xml"), "<project name='demo' default='build'>"
                + "<path id='cp'><fileset dir='lib' includes='*.jar'/></path><target name='build'/></project>");
        return jar;
    }

    @Test
    void startTellsTheReachableElementWithItsTraceFromTheUnreachableOne(@TempDir Path folder) throws Exception {
        Path jar = javaProject(folder);
        // Keyed by the jar's own sha1, so CVE-1 applies to lib/vuln.jar.
        service.data("{\"vulnerabilities\": {\"" + DigestUtils.sha1Hex(Files.readAllBytes(jar)) + "\": [{\"name\": \"CVE-1\", \"elements\": [],"
                + " \"vulnerableEntities\": [{\"element\": \"com.lib.Vuln.bad\"}, {\"element\": \"com.lib.Vuln.good\"}]}]}}");

        // The first run is in a child JVM so that the relative -d . resolves against the project
        // folder, its working directory.
        String output = StandInService.startInside(folder, "projectName=demo", "apiKey=org", "userKey=user", "wss.url=" + service.agentUrl,
                "enableImpactAnalysis=true");
        assertTrue(output.contains("CVE-1 com.lib.Vuln.bad in vuln.jar: reachable\n"), output);
        assertTrue(output.contains("trace: com.app.Main.helper(I)I (com.app.Main:6) APPLICATION -> com.lib.Vuln.bad(I)I (com.lib.Vuln:3) EXTENSION"), output);
        assertTrue(output.contains("CVE-1 com.lib.Vuln.good in vuln.jar: not reachable"), output);

        // Offline, with no userKey or service URL, the start is expected to say the reachability
        // analysis is skipped.
        output = StandInService.start(folder, "projectName=demo", "apiKey=org", "offline=true", "enableImpactAnalysis=true");
        assertTrue(output.contains("The reachability analysis is skipped"), output);
    }

    @Test
    void reflectionLevelGivesClassTracesToTheElementsThatNoCallReaches(@TempDir Path folder) throws Exception {
        // The three CVEs each list one element through "elements" rather than vulnerableEntities;
        // Gone is a class the jar does not hold.
        String result = run("java", AnalysisLevel.ReflectionAnalysis.level, folder.resolve("project"), javaProject(folder),
                "{\"name\": \"CVE-1\", \"elements\": [\"com.lib.Vuln.bad\"]}, {\"name\": \"CVE-2\", \"elements\": [\"com.lib.Vuln.good\"]},"
                + " {\"name\": \"CVE-3\", \"elements\": [\"com.lib.Gone.gone\"]}");
        assertTrue(result.contains("CVE-1 com.lib.Vuln.bad in vuln.jar: reachable\n    trace: com.app.Main.helper(I)I (com.app.Main:6)"), result);
        // At this level good, which no call reaches, is still reported reachable, with a trace of
        // class names and no line numbers from Main to Vuln.
        assertTrue(result.contains("CVE-2 com.lib.Vuln.good in vuln.jar: reachable\n"
                + "    trace: com.app.Main (com.app.Main) APPLICATION -> com.lib.Vuln.good (com.lib.Vuln) EXTENSION"), result);
        // An element whose class is missing from the jar is reported not analysed rather than not
        // reachable.
        assertTrue(result.contains("CVE-3 com.lib.Gone.gone in vuln.jar: not analysed"), result);
    }

    @Test
    void reflectionSiteThatNoLoadedGraphHoldsIsReportedAndTheAnalysisGoesOn(@TempDir Path folder) throws Exception {
        Path jar = javaProject(folder);
        // Sub extends the jar's Vuln and declares a java.lang.reflect.Method field; the log is
        // then expected to say Vuln is not found in the jar's graph, while bad is still reported
        // reachable.
        compile(folder.resolve("project/src/com/app/Sub.java"), "package com.app;\npublic class Sub extends com.lib.Vuln {\n"
                + "    java.lang.reflect.Method method;\n}\n", folder.resolve("project/build/classes"), jar.toString());
        // Turns on file logging in the shared logger so the log can be read back through
        // getFilename.
        ViaLogger.getInstance().setShouldWriteToFile(true);
        String result = run("java", AnalysisLevel.ReflectionAnalysis.level, folder.resolve("project"), jar,
                "{\"name\": \"CVE-1\", \"elements\": [\"com.lib.Vuln.bad\"]}");
        assertTrue(result.contains("CVE-1 com.lib.Vuln.bad in vuln.jar: reachable\n"), result);
        String log = Files.readString(ViaLogger.getInstance().getFilename());
        assertTrue(log.contains("cant find node com.lib.Vuln in graph vuln.jar"), log);
    }

    @Test
    void graphsOfAJdepsFolderAreMergedIntoTheGraphsOfTheirOwnFileName(@TempDir Path folder) throws Exception {
        // Each .dot file is named after its archive; the incoming folder holds a second
        // demo.jar.dot that adds an edge from b.C to b.B.
        Path incoming = Files.createDirectories(folder.resolve("incoming"));
        Files.writeString(folder.resolve("mydemo.jar.dot"), "digraph \"mydemo.jar\" {\n  \"a.A\";\n}\n");
        Files.writeString(folder.resolve("demo.jar.dot"), "digraph \"demo.jar\" {\n  \"b.B\";\n}\n");
        Files.writeString(incoming.resolve("demo.jar.dot"), "digraph \"demo.jar\" {\n  \"b.C\" -> \"b.B\";\n}\n");
        DotFiles dotFiles = new DotFiles();
        // loaded in this order, the graph whose name ends with the other's is met first
        dotFiles.graphs = new LinkedHashMap<>();
        dotFiles.loadGraph(folder.resolve("mydemo.jar.dot").toString());
        dotFiles.loadGraph(folder.resolve("demo.jar.dot").toString());
        // The filter accepts every path; only demo.jar.dot may gain b.C, so a file whose name
        // merely ends in demo.jar.dot must not take the incoming graph.
        dotFiles.updateFromDirectory(incoming.toString(), path -> true);
        assertTrue(Files.readString(folder.resolve("demo.jar.dot")).contains("b.C"));
        assertFalse(Files.readString(folder.resolve("mydemo.jar.dot")).contains("b.C"));
    }

    /**
     * What the analysis of the type and level prints for the application with its dependency,
     * whose elements the service gives.
     */
    static String run(String type, int level, Path application, DependencyInfo dependency) throws Exception {
        AgentProjectInfo project = new AgentProjectInfo();
        // The project name is the application's file name, e.g. project or app.exe.
        project.setCoordinates(new Coordinates(null, application.getFileName().toString(), null));
        FSAgentServer server = new FSAgentServer(project, new LorlerixService("test", "1", "1", service.agentUrl), "org", "user");
        VulnerabilitiesAnalysis analysis = VulnerabilitiesAnalysis.getAnalysis(type, level);
        // checkFile is asserted to accept the application before runAnalysis; the returned lines
        // are joined with newlines so callers can match a result and its trace line together.
        assertTrue(analysis.checkFile(application.toFile()));
        return String.join("\n", analysis.runAnalysis(server, List.of(dependency), Collections.emptyMap()));
    }

    /**
     * The same, with the library (given by its file, with its sha1) whose vulnerabilities the service lists.
     */
    static String run(String type, int level, Path application, Path library, String vulnerabilities) throws Exception {
        // The data is keyed by the library's real sha1, and the dependency is named after its
        // file, which is how reports print it, e.g. "in vuln.jar".
        String sha1 = DigestUtils.sha1Hex(Files.readAllBytes(library));
        service.data("{\"vulnerabilities\": {\"" + sha1 + "\": [" + vulnerabilities + "]}}");
        DependencyInfo dependency = new DependencyInfo(null, library.getFileName().toString(), null);
        dependency.setSystemPath(library.toString());
        dependency.setSha1(sha1);
        dependency.initAnalysisInputs();
        return run(type, level, application, dependency);
    }

    @Test
    void analysisIsChosenByTypeAndLevel() throws Exception {
        // An unknown type throws AnalysisTypeException; javascript with no level yields a disabled
        // ErrorReporter whose runAnalysis, even with a null server, returns one line naming the
        // type and RoughAnalysis.
        assertThrows(AnalysisTypeException.class, () -> VulnerabilitiesAnalysis.getAnalysis("cobol"));
        VulnerabilitiesAnalysis javascript = VulnerabilitiesAnalysis.getAnalysis("javascript");
        assertTrue(javascript instanceof ErrorReporter);
        assertFalse(javascript.isEnabled());
        assertEquals(List.of("analysis type javascript is not supported at level RoughAnalysis"),
                javascript.runAnalysis(null, Collections.emptyList(), Collections.emptyMap()));
    }

    /**
     * An application whose index.js calls, through its function helper, bad of its package pkg
     * (whose index.js starts with the line given); nothing calls good. Gives what the analysis
     * prints when the service lists bad under CVE-1 and good under CVE-2 for the sha1.
     */
    static String analyse(Path folder, String sha1, String firstLine) throws Exception {
        Path app = folder.resolve("app");
        Path pkg = Files.createDirectories(app.resolve("node_modules/pkg"));
        Files.writeString(app.resolve("package.json"), "{\"name\": \"app\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        Files.writeString(app.resolve("index.js"), "var pkg = require('pkg');\n\nfunction helper(s) {\n    return pkg.bad(s);\n}\n\nhelper(1);\n");
        Files.writeString(pkg.resolve("package.json"), "{\"name\": \"pkg\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        Files.writeString(pkg.resolve("index.js"), firstLine + "\nfunction bad(s) {\n    return String(s);\n}\n\n"
                + "function good(s) {\n    return String(s);\n}\n\nmodule.exports = { bad: bad, good: good };\n");
        service.data("{\"vulnerabilities\": {\"" + sha1 + "\": [{\"name\": \"CVE-1\", \"elements\": [], \"vulnerableEntities\": ["
                + "{\"element\": \"index.js:bad\", \"startLine\": 2, \"endLine\": 4}]}, {\"name\": \"CVE-2\", \"elements\": [], \"vulnerableEntities\": ["
                + "{\"element\": \"index.js:good\", \"startLine\": 6, \"endLine\": 8}]}]}}");
        DependencyInfo dependency = new DependencyInfo(null, "pkg", "1.0.0");
        // systemPath names the package's package.json rather than its folder.
        dependency.setSystemPath(pkg.resolve("package.json").toString());
        dependency.setSha1(sha1);
        return run("javascript", AnalysisLevel.JS_FRONTEND.level, app, dependency);
    }

    @Test
    void reachableElementHasItsTraceFromTheApplicationAndTheOtherIsNot(@TempDir Path folder) throws Exception {
        String result = analyse(folder, "1111111111111111111111111111111111111111", "");
        // toRealPath resolves any symbolic links in the temporary path, since the trace prints
        // real paths.
        String app = folder.resolve("app").toRealPath().toString();
        assertTrue(result.contains("CVE-1 index.js:bad in pkg: reachable\n    trace: bad (" + app + "/node_modules/pkg/index.js:3) EXTENSION"
                + " -> helper (" + app + "/index.js:4) APPLICATION"), result);
        assertTrue(result.contains("CVE-2 index.js:good in pkg: not reachable"), result);
    }

    @Test
    void packageFileWithSyntaxErrorIsRecordedAndTheAnalysisGoesOn(@TempDir Path folder) throws Exception {
        Path broken = Files.createDirectories(folder.resolve("app/node_modules/pkg")).resolve("broken.js");
        Files.writeString(broken, "function (\n");
        ViaLogger.getInstance().setShouldWriteToFile(true);
        String result = analyse(folder, "2222222222222222222222222222222222222222", "var broken = require('./broken');");
        String log = Files.readString(ViaLogger.getInstance().getFilename());
        // The parse failure is logged with EUA560, "Parse errors" and the file's real path, while
        // the analysis goes on: bad is still reachable, and good is reported not analysed with a
        // trace line.
        assertTrue(log.contains("EUA560") && log.contains("Parse errors") && log.contains(broken.toRealPath().toString()), log);
        assertTrue(result.contains("CVE-1 index.js:bad in pkg: reachable\n    trace: bad"), result);
        assertTrue(result.contains("CVE-2 index.js:good in pkg: not analysed\n    trace: "), result);
    }

    /**
     * The application's index.js requires two files of its lib folder, the second of which calls
     * bad of pkg; the vulnerability also lists an element without a file.
     */
    @Test
    void elementReachedThroughTheSecondFileRequiredFromASubfolderIsReachable(@TempDir Path folder) throws Exception {
        // app here is the lib folder; the application root is its parent, reached with
        // resolveSibling and getParent.
        Path app = Files.createDirectories(folder.resolve("app/lib"));
        Path pkg = Files.createDirectories(folder.resolve("app/node_modules/pkg"));
        Files.writeString(app.resolveSibling("package.json"), "{\"name\": \"app\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        Files.writeString(app.resolveSibling("index.js"), "var x = require('./lib/x');\nvar y = require('./lib/y');\n\ny.run(x.value);\n");
        Files.writeString(app.resolve("x.js"), "module.exports = { value: 1 };\n");
        Files.writeString(app.resolve("y.js"), "var pkg = require('pkg');\n\nfunction run(s) {\n    return pkg.bad(s);\n}\n\nmodule.exports = { run: run };\n");
        Files.writeString(pkg.resolve("package.json"), "{\"name\": \"pkg\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
        Files.writeString(pkg.resolve("index.js"), "\nfunction bad(s) {\n    return String(s);\n}\n\nmodule.exports = { bad: bad };\n");
        String sha1 = "3333333333333333333333333333333333333333";
        // The second entity, ":bad", has no file part and no line range; CVE-1 is still expected
        // to report bad reachable through run in lib/y.js.
        service.data("{\"vulnerabilities\": {\"" + sha1 + "\": [{\"name\": \"CVE-1\", \"elements\": [], \"vulnerableEntities\": ["
                + "{\"element\": \"index.js:bad\", \"startLine\": 2, \"endLine\": 4}, {\"element\": \":bad\"}]}]}}");
        DependencyInfo dependency = new DependencyInfo(null, "pkg", "1.0.0");
        dependency.setSystemPath(pkg.resolve("package.json").toString());
        dependency.setSha1(sha1);

        String result = run("javascript", AnalysisLevel.JS_FRONTEND.level, app.getParent(), dependency);
        String root = app.getParent().toRealPath().toString();
        assertTrue(result.contains("CVE-1 index.js:bad in pkg: reachable\n    trace: bad (" + root + "/node_modules/pkg/index.js:3) EXTENSION"
                + " -> run (" + root + "/lib/y.js:4) APPLICATION"), result);
    }

    /**
     * Compiles with Debian's mcs in the folder.
     */
    static void mcs(Path folder, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("mcs"));
        command.addAll(List.of(arguments));
        // inheritIO shares this process's console with mcs; the test fails unless mcs exits 0.
        assertEquals(0, new ProcessBuilder(command).directory(folder.toFile()).inheritIO().start().waitFor());
    }

    @Test
    void dotnetAnalysisTellsTheReachableMethodWithItsTraceFromTheUnreachableOne(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("Vuln.cs"), "namespace Lib {\n    public class Vuln {\n"
                + "        public static int Bad(int s) { return s + 1; }\n        public static int Good(int s) { return s; }\n    }\n}\n");
        Files.writeString(folder.resolve("App.cs"), "namespace App {\n    public class Program {\n        public static void Main() { Helper(1); }\n"
                + "        static int Helper(int s) { return Lib.Vuln.Bad(s); }\n    }\n}\n");
        // lib.dll is built first so that app.exe can reference it with -r.
        mcs(folder, "-target:library", "-out:lib.dll", "Vuln.cs");
        mcs(folder, "-r:lib.dll", "-out:app.exe", "App.cs");
        // Real path because the trace prints the resolved paths of both assemblies.
        Path lib = folder.resolve("lib.dll").toRealPath();
        ViaLogger.getInstance().setShouldWriteToFile(true);

        // .NET elements are written Namespace.Class:Method; Lib.Gone is a class that lib.dll does
        // not hold.
        String result = run("dotnet", AnalysisLevel.RoughAnalysis.level, folder.resolve("app.exe"), lib,
                "{\"name\": \"CVE-1\", \"elements\": [\"Lib.Vuln:Bad\", \"Lib.Vuln:Good\"]}, {\"name\": \"CVE-2\", \"elements\": [\"Lib.Gone:Run\"]}");
        Path app = folder.resolve("app.exe").toRealPath();
        // The .NET trace starts at the app assembly and prefixes each method with its assembly
        // name, e.g. lib.Lib.Vuln.Bad.
        assertTrue(result.contains("CVE-1 Lib.Vuln:Bad in lib.dll: reachable\n    trace: app (" + app + ") APPLICATION -> app.App.Program.Helper ("
                + app + ") APPLICATION -> lib.Lib.Vuln.Bad (" + lib + ") EXTENSION\n"), result);
        assertTrue(result.contains("CVE-1 Lib.Vuln:Good in lib.dll: not reachable"), result);
        assertTrue(result.contains("CVE-2 Lib.Gone:Run in lib.dll: not analysed"), result);
        String log = Files.readString(ViaLogger.getInstance().getFilename());
        // The missing class is logged as a bad element naming its CVE and library.
        assertTrue(log.contains("bad element Lib.Gone:Run of CVE-2 in lib.dll"), log);
    }

    @Test
    void dotnetAnalysisLeavesNoImportsFileOpen(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("Lib.cs"), "namespace Lib { public class Vuln { public static int Bad(int s) { return s; } } }\n");
        Files.writeString(folder.resolve("App.cs"), "class App { static void Main() { Lib.Vuln.Bad(1); } }\n");
        mcs(folder, "-target:library", "-out:lib.dll", "Lib.cs");
        mcs(folder, "-r:lib.dll", "-out:app.exe", "App.cs");
        String result = run("dotnet", AnalysisLevel.RoughAnalysis.level, folder.resolve("app.exe"), folder.resolve("lib.dll"),
                "{\"name\": \"CVE-1\", \"elements\": [\"Lib.Vuln:Bad\"]}");
        assertTrue(result.contains("CVE-1 Lib.Vuln:Bad in lib.dll: reachable"), result);
        // On Linux each entry of /proc/self/fd links to a file this JVM holds open, so after the
        // run none may resolve to imports.json.
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertFalse(open.getCanonicalPath().endsWith("imports.json"), open.getCanonicalPath());
        }
    }
}
