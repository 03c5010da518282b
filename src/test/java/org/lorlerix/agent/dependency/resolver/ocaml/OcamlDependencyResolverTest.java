/*
 * Before each test a local opam repository of four packages is written, opam init and switch
 * create build a fresh root with an empty switch, and OPAMROOT and related variables go into
 * Command's global custom environment so the resolver's opam calls use that root; a copy of the
 * earlier environment is restored after each test. The tests check the dependency tree read from
 * .opam files, dropping a doc-only dependency by scope, falling back to the current switch when
 * the named one is unknown, and one project per .opam file when aggregation is off.
 */
package org.lorlerix.agent.dependency.resolver.ocaml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.Test;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.fs.scanOrigins.Scans;
import org.lorlerix.utils.command.Command;

/**
 * Runs opam offline: a local repository of source-less packages and an empty switch, in an opam
 * root of its own.
 */
class OcamlDependencyResolverTest {

    /**
     * Packages carry no url section, so installing them fetches nothing.
     */
    private static final String OPAM = "opam-version: \"2.0\"\n";

    /**
     * The folder is per instance, so every test gets a fresh repository and opam root.
     */
    @TempDir
    Path opam;

    private Map<String, String> globalEnvironment;

    private void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private void opam(Map<String, String> environment, String... args) throws Exception {
        // Output of every opam call overwrites init.log instead of filling the test output.
        ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(opam.resolve("init.log").toFile());
        builder.environment().putAll(environment);
        // Each command must exit with 0; the command line is the failure message.
        assertEquals(0, builder.start().waitFor(), String.join(" ", args));
    }

    @BeforeEach
    void makeTheSwitch() throws Exception {
        write(opam.resolve("repo/repo"), OPAM);
        // alpha depends on gamma, which gives the depth-1 entry in the trees.
        write(opam.resolve("repo/packages/alpha/alpha.1.0/opam"), OPAM + "depends: [\"gamma\"]\n");
        write(opam.resolve("repo/packages/beta/beta.2.0/opam"), OPAM);
        write(opam.resolve("repo/packages/gamma/gamma.3.1/opam"), OPAM);
        write(opam.resolve("repo/packages/manual/manual.0.5/opam"), OPAM);
        Map<String, String> environment = new HashMap<>();
        // OPAMROOT keeps every opam call inside the temporary root, and OPAMROOTISOK lets opam use
        // that root without objecting.
        environment.put("OPAMROOT", opam.resolve("root").toString());
        environment.put("OPAMROOTISOK", "1");
        // No look-up of the system's packages, which is slow.
        environment.put("OPAMNODEPEXTS", "1");
        // --bare creates no switch, and -n skips any shell setup; the repository is named local.
        opam(environment, "opam", "init", "--bare", "--disable-sandboxing", "-n", "local", opam.resolve("repo").toString());
        opam(environment, "opam", "switch", "create", "empty", "--empty");
        // The earlier environment is saved just before being replaced, so the restore puts it
        // back.
        globalEnvironment = Command.getGlobalCustomEnvironment();
        Command.setGlobalCustomEnvironment(environment);
    }

    @AfterEach
    void restoreTheEnvironment() {
        Command.setGlobalCustomEnvironment(new HashMap<>(globalEnvironment));
    }

    @Test
    void startFindsTheTreeOfAnOpamProject(@TempDir Path folder) throws Exception {
        // manual is marked with-doc.
        write(folder.resolve("demo.opam"), OPAM + "depends: [\"alpha\" \"beta\" \"manual\" {with-doc}]\n");
        // With the pre-step, alpha, beta and manual are at depth 0 and gamma sits under alpha.
        Collection<AgentProjectInfo> projects = Scans.scan(folder, "ocaml.resolveDependencies=true", "ocaml.runPreStep=true");
        assertEquals(1, projects.size());
        assertEquals(Arrays.asList("0 alpha 1.0", "1 gamma 3.1", "0 beta 2.0", "0 manual 0.5"), Scans.tree(projects));

        // The second scan, without the pre-step, sets ignoredScopes to doc and drops manual.
        projects = Scans.scan(folder, "ocaml.resolveDependencies=true", "ocaml.ignoredScopes=doc");
        assertEquals(Arrays.asList("0 alpha 1.0", "1 gamma 3.1", "0 beta 2.0"), Scans.tree(projects));
    }

    @Test
    void aSwitchThatOpamDoesNotListGivesWayToTheCurrentOne(@TempDir Path folder) throws Exception {
        write(folder.resolve("demo.opam"), OPAM + "depends: [\"alpha\"]\n");
        // The switch nosuch does not exist, and the tree matches what the current switch gives.
        Collection<AgentProjectInfo> projects = Scans.scan(folder, "ocaml.resolveDependencies=true", "ocaml.runPreStep=true",
                "ocaml.switchName=nosuch");
        assertEquals(Arrays.asList("0 alpha 1.0", "1 gamma 3.1"), Scans.tree(projects));
    }

    @Test
    void withoutAggregationEachOpamFileIsAProject(@TempDir Path folder) throws Exception {
        write(folder.resolve("one.opam"), OPAM + "depends: [\"alpha\"]\n");
        write(folder.resolve("two/two.opam"), OPAM + "depends: [\"beta\"]\n");
        Collection<AgentProjectInfo> projects = Scans.scan(folder, "ocaml.resolveDependencies=true", "ocaml.runPreStep=true",
                "ocaml.aggregateModules=false");
        // A TreeMap keyed by artifact id, the .opam file's name, makes the comparison independent
        // of project order.
        Map<String, List<String>> trees = new TreeMap<>();
        for (AgentProjectInfo project : projects) {
            trees.put(project.getCoordinates().getArtifactId(), Scans.tree(Collections.singletonList(project)));
        }
        Map<String, List<String>> expected = new TreeMap<>();
        expected.put("one", Arrays.asList("0 alpha 1.0", "1 gamma 3.1"));
        expected.put("two", Arrays.asList("0 beta 2.0"));
        assertEquals(expected, trees);
    }
}
