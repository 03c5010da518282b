/*
 * Checks the Go resolver against a module proxy held in a folder, reached through GOPROXY as a
 * file URI, with checksum lookups turned off and -mod=mod allowing go to update go.mod. That
 * environment is set once for the class in Command's global custom environment and cleared to an
 * empty map afterwards. The project helper writes go.mod and main.go, and the tests run full scans
 * with the modules, vgo and vndr managers, then call GoDependencyManagerModules.parse directly on
 * go.mod and vendor/modules.txt.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.fs.scanOrigins.Scans;
import org.lorlerix.utils.command.Command;

class GoDependencyResolverTest {

    /**
     * The same text is served as v1.0.0.mod and packed as go.mod inside the module zip.
     */
    private static final String LIB_MOD = "module example.com/lib\n\ngo 1.19\n";
    /**
     * main.go imports example.com/lib, so building it needs that module from the proxy.
     */
    private static final String MAIN = "package main\n\nimport \"example.com/lib\"\n\nfunc main() { println(lib.Hello()) }\n";

    /**
     * The folder is static so the BeforeAll method can fill it once for every test.
     */
    @TempDir
    static Path proxy;

    /**
     * A module proxy in a folder serving example.com/lib v1.0.0; go reaches nothing else.
     */
    @BeforeAll
    static void serveLibFromAFolder() throws Exception {
        // The proxy layout is the module path followed by /@v/, holding list, .info, .mod and .zip
        // files.
        Path versions = Files.createDirectories(proxy.resolve("example.com/lib/@v"));
        Files.writeString(versions.resolve("list"), "v1.0.0\n");
        Files.writeString(versions.resolve("v1.0.0.info"), "{\"Version\":\"v1.0.0\",\"Time\":\"2020-01-01T00:00:00Z\"}");
        Files.writeString(versions.resolve("v1.0.0.mod"), LIB_MOD);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(versions.resolve("v1.0.0.zip")))) {
            // Every entry in a module zip must be prefixed with module@version/.
            zip.putNextEntry(new ZipEntry("example.com/lib@v1.0.0/go.mod"));
            zip.write(LIB_MOD.getBytes());
            zip.putNextEntry(new ZipEntry("example.com/lib@v1.0.0/lib.go"));
            zip.write("package lib\n\nfunc Hello() string { return \"hi\" }\n".getBytes());
        }
        Map<String, String> environment = new HashMap<>();
        environment.put("GOPROXY", proxy.toUri().toString());
        // There is no checksum database that knows example.com, so lookups are turned off.
        environment.put("GOSUMDB", "off");
        environment.put("GOFLAGS", "-mod=mod");
        Command.setGlobalCustomEnvironment(environment);
    }

    @AfterAll
    static void resetEnvironment() {
        // The environment is set to an empty map, not to one saved before the tests.
        Command.setGlobalCustomEnvironment(new HashMap<>());
    }

    private static Path project(Path folder, String goMod, String main) throws Exception {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("go.mod"), goMod);
        Files.writeString(folder.resolve("main.go"), main);
        return folder;
    }

    private static List<String> commits(Collection<AgentProjectInfo> projects) {
        return projects.iterator().next().getDependencies().stream()
                .map(dependency -> dependency.getArtifactId() + " " + dependency.getCommit()).sorted().collect(Collectors.toList());
    }

    @Test
    void startResolvesAGoModulesProjectAndParsesGoModWhenTheBuildFails(@TempDir Path folder) throws Exception {
        Path app = project(folder.resolve("app"), "module example.com/app\n\ngo 1.19\n\nrequire example.com/lib v1.0.0\n", MAIN);
        // Versions are reported without their leading "v"; the v1.0.0 requirement shows as 1.0.0.
        assertEquals(Arrays.asList("0 example.com/lib 1.0.0"), Scans.tree(Scans.scan(app)));
        // After the scan the project has a vendor/modules.txt.
        assertEquals(true, app.resolve("vendor/modules.txt").toFile().isFile());

        Path broken = project(folder.resolve("broken"), "module example.com/broken\n\ngo 1.19\n\nrequire example.com/missing v0.1.0\n",
                "package main\n\nimport \"example.com/missing\"\n\nfunc main() { missing.Run() }\n");
        // example.com/missing is not on the proxy, so the build fails, yet the requirement is
        // still reported from go.mod.
        assertEquals(Arrays.asList("0 example.com/missing 0.1.0"), Scans.tree(Scans.scan(broken)));
    }

    @Test
    void startResolvesAVgoProjectWhoseBuildAddsItsRequirement(@TempDir Path folder) throws Exception {
        // go.mod requires nothing; the dependency comes from the build adding the requirement for
        // the import in main.go.
        project(folder, "module example.com/v\n\ngo 1.19\n", MAIN);
        assertEquals(Arrays.asList("0 example.com/lib 1.0.0"), Scans.tree(Scans.scan(folder, "go.dependencyManager=vgo")));
    }

    @Test
    void startResolvesAVndrProjectAndRestoresAVendorConfThatInitReplaced(@TempDir Path folder) throws Exception {
        Path vendored = Files.createDirectories(folder.resolve("vendored/vendor")).getParent();
        // Each entry is a name and a commit, with an optional repository URL; the comment line and
        // leading spaces are ignored and the URL is dropped.
        Files.writeString(vendored.resolve("vendor.conf"), "github.com/pkg/errors 645ef00459ed84a1\n# note\n"
                + "  golang.org/x/sys   v0.1.0 https://go.googlesource.com/sys\n");
        // The commit column of vendor.conf becomes the dependency's commit.
        assertEquals(Arrays.asList("github.com/pkg/errors 645ef00459ed84a1", "golang.org/x/sys v0.1.0"), commits(Scans.scan(vendored)));

        Path fresh = project(folder.resolve("fresh"), "module example.com/fresh\n\ngo 1.19\n\nrequire example.com/lib v1.0.0\n", MAIN);
        // The existing vendor.conf must survive the vndr scan with its exact content.
        Files.writeString(fresh.resolve("vendor.conf"), "old/dep 123\n");
        assertEquals(Arrays.asList("example.com/lib v1.0.0"), commits(Scans.scan(fresh, "go.dependencyManager=vndr")));
        assertEquals("old/dep 123\n", Files.readString(fresh.resolve("vendor.conf")));
        // Apart from vendor, the project holds only its own files after the scan.
        assertEquals(Arrays.asList("go.mod", "main.go", "vendor", "vendor.conf"),
                Arrays.stream(fresh.toFile().list()).sorted().collect(Collectors.toList()));
    }

    @Test
    void parsesGoModAndModulesTxtWithReplacementsPseudoVersionsAndIndirects(@TempDir Path folder) throws Exception {
        // The file mixes a single require, a block with an indirect pseudo-version, a comment
        // line, a +incompatible version and a replace directive.
        File goMod = Files.writeString(folder.resolve("go.mod"), "module example.com/app\n\ngo 1.19\n\n"
                + "require example.com/single v1.2.0\n\nrequire (\n\texample.com/a v1.0.0\n"
                + "\texample.com/b v0.0.0-20180101120000-abcdef123456 // indirect\n\t// a comment\n"
                + "\texample.com/c v2.0.0+incompatible\n)\n\nreplace example.com/a => example.com/a2 v1.1.0\n").toFile();
        File modulesTxt = Files.writeString(Files.createDirectories(folder.resolve("vendor")).resolve("modules.txt"),
                "# example.com/a v1.0.0 => example.com/a2 v1.1.0\n## explicit; go 1.19\nexample.com/a2/pkg\n"
                + "# example.com/b v0.0.0-20180101120000-abcdef123456\n## explicit\nexample.com/b\n"
                + "# example.com/d => example.com/d2 v1.3.0\nexample.com/d2/pkg\n").toFile();
        GoDependencyManagerModules modules = new GoDependencyManagerModules();
        // From go.mod: "v" and "+incompatible" are stripped, so v2.0.0+incompatible gives 2.0.0;
        // the pseudo-version gives a null version and its last part abcdef123456 as the commit;
        // the replace does not change a; the other commits are empty strings, hence the trailing
        // space.
        assertEquals(Arrays.asList("example.com/single 1.2.0 ", "example.com/a 1.0.0 ",
                "example.com/b null abcdef123456", "example.com/c 2.0.0 "), describe(modules.parse(goMod)));
        // From modules.txt the replacement module and version are used, each package line takes
        // its module's version, and "## explicit" lines are skipped; a replaced module without a
        // version of its own, such as d, gives d2 1.3.0.
        assertEquals(Arrays.asList("example.com/a2 1.1.0 ", "example.com/a2/pkg 1.1.0 ", "example.com/b null abcdef123456",
                "example.com/d2 1.3.0 ", "example.com/d2/pkg 1.3.0 "), describe(modules.parse(modulesTxt)));
    }

    private static List<String> describe(List<DependencyInfo> dependencies) {
        // A null commit or version prints as "null", which tells it apart from an empty string.
        return dependencies.stream().map(d -> d.getArtifactId() + " " + d.getVersion() + " " + d.getCommit()).collect(Collectors.toList());
    }
}
