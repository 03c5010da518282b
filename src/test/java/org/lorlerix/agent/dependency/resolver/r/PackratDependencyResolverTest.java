/*
 * Checks how the R resolver handles packrat projects through full file-system scans. rProject
 * writes a DESCRIPTION that imports demofetch and, on request, a packrat.lock. The first check
 * reads the lock into a tree and confirms that a setting turns this off. The second checks that a
 * pre-step with no CRAN mirror gives nothing, with or without the lock. The third builds a local
 * CRAN-style repository of tiny source packages, points the mirror setting at it, and expects the
 * pre-step to produce the tree; it needs Rscript with packrat installed.
 */
package org.lorlerix.agent.dependency.resolver.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.fs.scanOrigins.Scans;
import org.lorlerix.utils.metrics.MetricsUtils;

class PackratDependencyResolverTest {

    /**
     * The one import, demofetch, exists only in the local repository that the third check builds.
     */
    private static final String DESCRIPTION = "Package: demo\nVersion: 1.0\nImports: demofetch\n";

    /**
     * A header record, then one record per package, separated by blank lines. httr's Requires
     * spans two lines with an indented continuation, and askpass carries a Hash field, so parsing
     * must cope with both.
     */
    private static final String LOCK = "PackratFormat: 1.4\nPackratVersion: 0.9.0\nRVersion: 4.2.2\nRepos: CRAN=https://cloud.r-project.org\n\n"
            + "Package: askpass\nSource: CRAN\nVersion: 1.1\nHash: 6ad5d5ea1c5c9e8f4e45f7e5c0ab3a38\n\n"
            + "Package: curl\nSource: CRAN\nVersion: 5.0.1\n\n"
            + "Package: httr\nSource: CRAN\nVersion: 1.4.7\nRequires: curl, mime,\n    openssl\n\n"
            + "Package: mime\nSource: CRAN\nVersion: 0.12\n\n"
            + "Package: openssl\nSource: CRAN\nVersion: 2.1.0\nRequires: askpass\n\n"
            + "Package: packrat\nSource: CRAN\nVersion: 0.9.0\n";

    private static Path rProject(Path folder, boolean withLock) throws Exception {
        Files.writeString(folder.resolve("DESCRIPTION"), DESCRIPTION);
        if (withLock) {
            Files.createDirectories(folder.resolve("packrat"));
            Files.writeString(folder.resolve("packrat/packrat.lock"), LOCK);
        }
        return folder;
    }

    @Test
    void startFindsThePackagesOfThePackratLockAsATree(@TempDir Path folder) throws Exception {
        // httr requires curl, mime and openssl, and openssl requires askpass, so askpass sits at
        // depth 2. httr and packrat are required by no record, so they are the roots.
        List<String> expected = Arrays.asList("0 httr 1.4.7", "1 curl 5.0.1", "1 mime 0.12", "1 openssl 2.1.0",
                "2 askpass 1.1", "0 packrat 0.9.0");
        assertEquals(expected, Scans.tree(Scans.scan(rProject(folder, true))));
        // Same folder with the lock still in place; setting r.resolveDependencies-packrat to false
        // gives no dependencies at all.
        assertTrue(Scans.tree(Scans.scan(folder, "r.resolveDependencies-packrat=false")).isEmpty());
    }

    @Test
    void preStepWithoutMirrorGivesNoResult(@TempDir Path folder) throws Exception {
        // No lock: the recommendation switches the pre-step on, and it has no mirror to run with.
        assertTrue(Scans.tree(Scans.scan(rProject(folder, false))).isEmpty());
        // The pre-step that stopped leaves no packrat folder behind.
        assertFalse(Files.exists(folder.resolve("packrat")));
        // With the lock too, a pre-step asked for without a mirror stops the resolution.
        rProject(folder, true);
        assertTrue(Scans.tree(Scans.scan(folder, "r.runPreStep=true")).isEmpty());
    }

    @Test
    void preStepInitsTheProjectFromALocalRepository(@TempDir Path folder, @TempDir Path repo) throws Exception {
        // Reads the installed packrat version so that the repository's packrat package matches it.
        String packratVersion = rscript("cat(as.character(packageVersion('packrat')))");
        // src/contrib is where a CRAN-style repository keeps its source tarballs and its PACKAGES
        // index.
        Path contrib = Files.createDirectories(repo.resolve("src/contrib"));
        StringBuilder index = new StringBuilder();
        // packrat::init keeps the sources of every package, its own too, so the repository also
        // holds a minimal packrat source package of the installed version.
        // The other names are in no installed library, so packrat takes them from the repository.
        for (String[] p : new String[][]{{"demofetch", "1.4.7", "Imports: demohash\n"}, {"demohash", "2.1.0", ""}, {"packrat", packratVersion, ""}}) {
            String fields = "Package: " + p[0] + "\nVersion: " + p[1] + "\n" + p[2];
            sourcePackage(contrib.resolve(p[0] + "_" + p[1] + ".tar.gz"), p[0],
                    fields + "Title: T\nDescription: T.\nLicense: MIT\nAuthor: A\nMaintainer: A <a@example.org>\n");
            // PACKAGES records are separated by a blank line, hence another newline after fields
            // that already end in one.
            index.append(fields).append('\n');
        }
        Files.writeString(contrib.resolve("PACKAGES"), index);
        rProject(folder, false);

        List<String> tree = Scans.tree(Scans.scan(folder, "r.cranMirrorUrl=file://" + repo));
        assertEquals(Arrays.asList("0 demofetch 1.4.7", "1 demohash 2.1.0", "0 packrat " + packratVersion), tree);
        // The run must also have recorded a packrat version in the metrics.
        assertTrue(MetricsUtils.hasPMVersion("PACKRAT"));
    }

    private static String rscript(String expression) throws Exception {
        // Only standard output is read and trimmed; the check fails unless Rscript exits with 0.
        Process process = new ProcessBuilder("Rscript", "-e", expression).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor());
        return output;
    }

    /**
     * Each tarball has a top folder named after the package, holding the given DESCRIPTION and an
     * empty NAMESPACE.
     */
    private static void sourcePackage(Path tarball, String name, String description) throws Exception {
        try (OutputStream out = Files.newOutputStream(tarball);
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            for (String[] file : new String[][]{{"DESCRIPTION", description}, {"NAMESPACE", ""}}) {
                byte[] content = file[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name + "/" + file[0]);
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
    }
}
