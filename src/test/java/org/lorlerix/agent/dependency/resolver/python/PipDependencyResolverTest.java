/*
 * Checks the pip resolver against a package index served over HTTP by an in-process HttpServer,
 * built once for the class by PythonPackages with alpha, two versions of beta, and a gamma source
 * package whose setup.py writes a marker file when run. Before all tests the global custom
 * environment is saved and then pointed at that index; afterwards a copy is restored and the
 * server stopped. The tests cover resolving without running project code, install-based resolution
 * that picks versions, and which failures are reported, by file or by project folder.
 */
package org.lorlerix.agent.dependency.resolver.python;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.scanOrigins.Scans;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.Command;

class PipDependencyResolverTest {

    /** Debian's interpreter, whatever comes first on PATH. */
    private static final String PYTHON = "python.path=/usr/bin/python3";

    @TempDir
    static Path files;
    private static HttpServer index;
    private static Map<String, String> environment;

    @BeforeAll
    static void index() throws Exception {
        // alpha requires beta>=1.0 and beta exists as 1.0 and 2.0, so the beta version picked
        // shows which resolution ran.
        PythonPackages.wheel(files, "alpha", "1.0", "beta>=1.0");
        PythonPackages.wheel(files, "beta", "1.0");
        PythonPackages.wheel(files, "beta", "2.0");
        // gamma's setup.py requires beta<2 and writes gamma-ran in its working folder if it runs.
        PythonPackages.sdist(files, "gamma", "1.0", "from setuptools import setup\n"
                + "open('gamma-ran', 'w').write('x')\n"
                + "setup(name='gamma', version='1.0', install_requires=['beta<2'])\n");
        PythonPackages.pipdeptree(files);
        index = PythonPackages.index(files);
        // Saved before usePipEnvironment replaces it, so stop can put it back.
        environment = Command.getGlobalCustomEnvironment();
        PythonPackages.usePipEnvironment(PythonPackages.url(index), files);
    }

    @AfterAll
    static void stop() {
        Command.setGlobalCustomEnvironment(new HashMap<>(environment));
        // stop(0) closes the server without waiting for open exchanges.
        index.stop(0);
    }

    private static String indexUrl() {
        // Settings are "key=value" strings, split by the scan or by the resolver helper.
        return "python.indexUrl=" + PythonPackages.url(index);
    }

    @Test
    void startResolvesASetupPyProjectWithoutExecutingIt(@TempDir Path project) throws Exception {
        // Running the project's setup.py would create this marker inside the project.
        Path marker = project.resolve("project-ran");
        Files.writeString(project.resolve("setup.py"), "from setuptools import setup\n"
                + "open(r'" + marker + "', 'w').write('x')\n"
                + "setup(name='demo', version='0.1', install_requires=['alpha', 'gamma==1.0'])\n");

        List<String> tree = Scans.tree(Scans.scan(project, PYTHON, indexUrl(), "offline=true"));

        // alpha's own requirement is lost with the wheel headers (see README); gamma's setup.py is read as text.
        assertEquals(new TreeSet<>(List.of("0 alpha-1.0-py3-none-any.whl 1.0", "0 gamma-1.0.tar.gz 1.0",
                "1 beta-1.0-py3-none-any.whl 1.0")), new TreeSet<>(tree));
        // The marker is absent, so the project's setup.py never ran.
        assertFalse(Files.exists(marker));
    }

    @Test
    void installBasedResolutionFindsTheTreeWithVersions(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve("requirements.txt"), "alpha\n");

        // pip.ignoreScripts=false allows the install-based path, where alpha's beta>=1.0 picks the
        // newest version, 2.0.
        List<String> tree = Scans.tree(Scans.scan(project, PYTHON, indexUrl(), "offline=true", "pip.ignoreScripts=false"));

        // This comparison is on the list, so order counts: alpha first, then beta at depth 1.
        assertEquals(List.of("0 alpha-1.0-py3-none-any.whl 1.0", "1 beta-2.0-py3-none-any.whl 2.0"), tree);
    }

    @Test
    void resolutionsWithoutExecutingCodeThatCannotRunAreReportedFailures(@TempDir Path project) throws Exception {
        // The requirements-file parser stands on blank patterns (see README), so it fails on any file.
        Path requirements = Files.writeString(project.resolve("requirements.txt"), "alpha\n");
        PipDependencyResolver resolver = resolver(PYTHON, indexUrl());
        ResolutionResult result = resolver.resolve(project.toString(), project.toString(), Collections.singleton(requirements.toString()));
        assertTrue(result.getDependencies().isEmpty());
        // The failure is recorded under the requirements file's path.
        assertEquals(List.of(requirements.toString()), List.copyOf(resolver.getManifestFailures()));

        // An interpreter inside the scanned project could run its code: it is refused.
        Path setup = Files.writeString(project.resolve("setup.py"), "from setuptools import setup\nsetup(install_requires=['alpha'])\n");
        // The interpreter path lies under the project folder.
        resolver = resolver("python.path=" + project.resolve("venv/bin/python"), indexUrl());
        result = resolver.resolve(project.toString(), project.toString(), Collections.singleton(setup.toString()));
        assertTrue(result.getDependencies().isEmpty());
        // This failure is recorded under the project folder, not the setup.py path.
        assertEquals(List.of(project.toString()), List.copyOf(resolver.getManifestFailures()));
    }

    private static PipDependencyResolver resolver(String... settings) {
        Map<String, Object> config = new HashMap<>();
        for (String setting : settings) {
            String[] keyValue = setting.split("=", 2);
            config.put(keyValue[0], keyValue[1]);
        }
        // offline is put after the loop, so it ends up true whatever the settings held.
        config.put("offline", true);
        FSAConfigurationManager.addDefaults(config);
        return new PipDependencyResolver(config);
    }
}
