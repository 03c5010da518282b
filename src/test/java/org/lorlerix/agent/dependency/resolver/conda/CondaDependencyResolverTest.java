/*
 * Checks the conda resolver against a channel built on disk: condaPackage writes a .tar.bz2
 * package holding info/index.json and adds it to repodata.json in the subdir for this machine, and
 * environment files point at that channel by file URI. Before each test CONDA_PKGS_DIRS is put
 * into Command's global custom environment so conda uses the fixed package cache PKGS, and
 * afterwards a copy of the earlier environment is put back. The tests cover a full scan with tree,
 * architecture, checksum and cache path, which environment files are taken and how failures are
 * reported, and a package already found by pip not being added again.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.scanOrigins.Scans;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.command.Command;

class CondaDependencyResolverTest {

    /** The package cache of the conda stand-in; one for the whole run, as the resolver keeps "conda info" per JVM. */
    private static final Path PKGS = new File("conda/pkgs").getAbsoluteFile().toPath();
    /**
     * The JVM reports amd64 on x86-64 machines, which conda calls x86_64; any other value passes
     * through unchanged.
     */
    private static final String ARCH = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
    /**
     * For example, x86_64 gives linux-64, and aarch64 gives linux-aarch64.
     */
    private static final String SUBDIR = "linux-" + (ARCH.equals("x86_64") ? "64" : ARCH);

    private Map<String, String> globalEnvironment;

    @BeforeEach
    void useTheTestPackageCache() {
        // The earlier environment is kept for the restore, and the new key goes into a HashMap
        // copy so the kept map is left as it was.
        globalEnvironment = Command.getGlobalCustomEnvironment();
        Map<String, String> environment = new HashMap<>(globalEnvironment);
        environment.put("CONDA_PKGS_DIRS", PKGS.toString());
        Command.setGlobalCustomEnvironment(environment);
    }

    @AfterEach
    void restoreTheEnvironment() {
        Command.setGlobalCustomEnvironment(new HashMap<>(globalEnvironment));
    }

    /** A .tar.bz2 package in the channel's folder of this machine, listed in its repodata.json. */
    private static Path condaPackage(Path channel, String name, String version, String build, String... depends) throws Exception {
        // A LinkedHashMap keeps the keys in insertion order in the written JSON.
        Map<String, Object> index = new LinkedHashMap<>();
        index.put("name", name);
        index.put("version", version);
        index.put("build", build);
        index.put("build_number", 0);
        index.put("depends", Arrays.asList(depends));
        index.put("arch", ARCH);
        index.put("platform", "linux");
        index.put("subdir", SUBDIR);
        // Conda file names are name-version-build, for example condatest-base-1.2-0.tar.bz2.
        String fn = name + "-" + version + "-" + build + ".tar.bz2";
        Path archive = channel.resolve(SUBDIR).resolve(fn);
        Files.createDirectories(archive.getParent());
        // The tar stream writes into a bzip2 stream, and closing the outer stream finishes both.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(Files.newOutputStream(archive)))) {
            entry(tar, "info/index.json", new Gson().toJson(index));
            entry(tar, "lib/" + name + ".txt", name + " " + version);
        }
        Path repodata = archive.resolveSibling("repodata.json");
        Map<String, Object> packages = new LinkedHashMap<>();
        // An existing repodata.json is read back so that each package is added to it instead of
        // replacing it; the second call, for condatest-app, keeps the condatest-base entry.
        if (Files.exists(repodata)) {
            packages = (Map<String, Object>) new Gson().fromJson(Files.readString(repodata), Map.class).get("packages");
        }
        packages.put(fn, index);
        Files.writeString(repodata, new Gson().toJson(Collections.singletonMap("packages", packages)));
        return archive;
    }

    private static void entry(TarArchiveOutputStream tar, String name, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header carries the entry size, so it must be set before putArchiveEntry and must
        // match the bytes written.
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    private static Path write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    @Test
    void startFindsTheCondaPackagesOfAnEnvironmentWithVersionsArchitecturesAndSha1(@TempDir Path folder) throws Exception {
        Path channel = folder.resolve("channel");
        Path base = condaPackage(channel, "condatest-base", "1.2", "0");
        // app requires base >=1.0, so resolving app also brings in base 1.2.
        Path app = condaPackage(channel, "condatest-app", "2.0", "1", "condatest-base >=1.0");
        write(folder.resolve("project/environment.yml"), "name: demo\nchannels:\n  - " + channel.toUri()
                + "\ndependencies:\n  - condatest-app=2.0\n");

        Collection<AgentProjectInfo> projects = Scans.scan(folder.resolve("project"));
        List<String> tree = Scans.tree(projects);
        Collections.sort(tree);
        // Both packages are expected at depth 0, and the tree is sorted first so the comparison
        // ignores order.
        assertEquals(Arrays.asList("0 condatest-app 2.0", "0 condatest-base 1.2"), tree);
        Map<String, DependencyInfo> byName = projects.iterator().next().getDependencies().stream()
                .collect(Collectors.toMap(DependencyInfo::getArtifactId, d -> d));
        for (Path archive : Arrays.asList(app, base)) {
            // Splitting at the first hyphen followed by a digit yields the package name:
            // "condatest-app-2.0-1.tar.bz2" gives "condatest-app".
            DependencyInfo dependency = byName.get(archive.getFileName().toString().split("-\\d")[0]);
            assertEquals(ARCH, dependency.getArchitecture());
            assertEquals(DigestUtils.sha1Hex(Files.readAllBytes(archive)), dependency.getSha1());
            // The system path points at the archive's name inside the package cache PKGS, not at
            // the channel.
            assertEquals(PKGS.resolve(archive.getFileName()).toString(), dependency.getSystemPath());
        }
    }

    @Test
    void onlyAFileWithCondaOrPipEntriesIsTaken(@TempDir Path folder) throws Exception {
        Map<String, Object> settings = new HashMap<>();
        FSAConfigurationManager.addDefaults(settings);
        // The file has only an empty pip list and no conda package, so it is skipped: no
        // dependencies, no failures and no package manager.
        String empty = write(folder.resolve("a/environment.yml"), "name: a\nchannels:\n  - defaults\ndependencies:\n  - pip: []\n").toString();
        CondaDependencyResolver resolver = new CondaDependencyResolver(settings);
        ResolutionResult result = resolver.resolve(folder.toString(), folder.toString(), Collections.singleton(empty));
        assertTrue(result.getDependencies().isEmpty());
        assertTrue(resolver.getManifestFailures().isEmpty());
        assertTrue(resolver.getPackageManagers().isEmpty());

        // Taken, but no channel of it is in reach: the environment cannot be created.
        String remote = write(folder.resolve("b/environment.yaml"), "channels:\n  - defaults\ndependencies:\n  - python=3.11\n").toString();
        resolver.resolve(folder.toString(), folder.toString(), Collections.singleton(remote));
        assertEquals(Collections.singletonList(remote), resolver.getManifestFailures());
        assertEquals(Collections.singleton("conda"), resolver.getPackageManagers());
    }

    @Test
    void aPackageThatPipAlsoGaveIsTakenOnce(@TempDir Path folder) throws Exception {
        condaPackage(folder.resolve("channel"), "condatest-dup", "1.0", "0");
        String file = write(folder.resolve("environment.yml"), "channels:\n  - " + folder.resolve("channel").toUri()
                + "\ndependencies:\n  - condatest-dup=1.0\n").toString();
        Map<String, Object> settings = new HashMap<>();
        FSAConfigurationManager.addDefaults(settings);
        Map<String, DependencyInfo> depsInfo = new HashMap<>();
        // The existing entry is keyed "condatest_dup", with an underscore and ids that differ in
        // case from the conda package name.
        depsInfo.put("condatest_dup", new DependencyInfo("Condatest-Dup", "Condatest-Dup", "1.0"));
        // Arguments are evaluated left to right, so the environment is created before the file is
        // parsed.
        new CondaDependencyResolver(settings).enrichCondaDeps(depsInfo, CondaUtils.createEnvironment(file), CondaUtils.parseEnvironmentYml(file));
        // Only the original key remains, so condatest-dup was not added under a second key.
        assertEquals(Collections.singleton("condatest_dup"), depsInfo.keySet());
    }
}
