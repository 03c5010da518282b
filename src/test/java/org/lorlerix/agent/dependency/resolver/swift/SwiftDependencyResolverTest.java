/*
 * Checks the Swift resolver through file-system scans of generated projects. Helpers write
 * Package.swift manifests, Package.resolved files in format 1 or 2, and manifests of checkouts
 * under .build/checkouts; commits and collect walk the resulting tree into a map of artifact id to
 * commit. The checks cover the nested tree with versions, commits and sha1 from either format, and
 * the flat list that comes back when checkouts are gone. A last check confirms that a local
 * package scanned next to the package that uses it adds nothing beyond what that user already
 * reports.
 */
package org.lorlerix.agent.dependency.resolver.swift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.fs.scanOrigins.Scans;

class SwiftDependencyResolverTest {

    private static final String ALPHA = "https://example.com/org/alpha.git";
    private static final String BETA = "https://example.com/org/beta.git";
    /**
     * Commit values of forty repeated digits, kept fixed so the assertions can compare them
     * exactly.
     */
    private static final String ALPHA_COMMIT = "1111111111111111111111111111111111111111";
    private static final String BETA_COMMIT = "2222222222222222222222222222222222222222";

    /**
     * Creates missing parent directories so that nested checkout paths can be written directly.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Manifest with a tools-version 5.7 header; the dependencies are joined with ", " into the
     * array, and none gives "dependencies: []".
     */
    private static String manifest(String name, String... dependencies) {
        return "// swift-tools-version:5.7\nimport PackageDescription\n\nlet package = Package(\n    name: \"" + name
                + "\",\n    dependencies: [" + String.join(", ", dependencies) + "]\n)\n";
    }

    /**
     * Format 1 pins use the package and repositoryURL keys with the name as given; format 2 uses a
     * lower-cased identity (Alpha becomes alpha), a kind and a location. Both share the same state
     * object with revision and version.
     */
    private static String pin(boolean v1, String name, String url, String commit, String version) {
        String state = "\"state\": {\"branch\": null, \"revision\": \"" + commit + "\", \"version\": \"" + version + "\"}";
        return v1 ? "{\"package\": \"" + name + "\", \"repositoryURL\": \"" + url + "\", " + state + "}"
                : "{\"identity\": \"" + name.toLowerCase() + "\", \"kind\": \"remoteSourceControl\", \"location\": \"" + url + "\", " + state + "}";
    }

    /** Package.resolved pinning Alpha 1.2.3 and Beta 2.0.1, in version 1 or version 2. */
    private static String resolved(boolean v1) {
        String pins = "[" + pin(v1, "Alpha", ALPHA, ALPHA_COMMIT, "1.2.3") + ", " + pin(v1, "Beta", BETA, BETA_COMMIT, "2.0.1") + "]";
        // Format 1 nests the pins in an object field; format 2 puts them at the top level beside
        // an originHash.
        return v1 ? "{\"object\": {\"pins\": " + pins + "}, \"version\": 1}" : "{\"pins\": " + pins + ", \"version\": 2, \"originHash\": \"x\"}";
    }

    /** An app depending on Alpha, which depends on Beta, with the checkouts of both. */
    private static Path app(Path folder, boolean v1) throws Exception {
        write(folder.resolve("Package.swift"), manifest("App", ".package(url: \"" + ALPHA + "\", from: \"1.2.0\")"));
        write(folder.resolve("Package.resolved"), resolved(v1));
        // Checkout folders are named by lower-case identity; alpha's manifest depends on beta's
        // URL, which makes Beta a child of Alpha.
        write(folder.resolve(".build/checkouts/alpha/Package.swift"), manifest("Alpha", ".package(url: \"" + BETA + "\", from: \"2.0.0\")"));
        // Beta declares no dependencies, so the tree ends there.
        write(folder.resolve(".build/checkouts/beta/Package.swift"), manifest("Beta"));
        return folder;
    }

    /**
     * Gathers the commit of every dependency at any depth, keyed by artifact id; a later
     * dependency with the same id overwrites an earlier one.
     */
    private static Map<String, String> commits(Collection<AgentProjectInfo> projects) {
        Map<String, String> commits = new TreeMap<>();
        for (AgentProjectInfo project : projects) {
            collect(project.getDependencies(), commits);
        }
        return commits;
    }

    private static void collect(Collection<DependencyInfo> dependencies, Map<String, String> commits) {
        for (DependencyInfo dependency : dependencies) {
            commits.put(dependency.getArtifactId(), dependency.getCommit());
            collect(dependency.getChildren(), commits);
        }
    }

    @Test
    void startFindsTheTreeWithVersionsAndCommitsFromEitherResolvedForm(@TempDir Path folder) throws Exception {
        // The same folder is reused, and the second pass overwrites the files the first one wrote.
        for (boolean v1 : new boolean[]{false, true}) {
            Collection<AgentProjectInfo> projects = Scans.scan(app(folder, v1));
            // These names come from the checkout manifests ("Alpha", "Beta"), not from the
            // lower-case identities.
            assertEquals(Arrays.asList("0 Alpha 1.2.3", "1 Beta 2.0.1"), Scans.tree(projects), "v1: " + v1);
            assertEquals(Map.of("Alpha", ALPHA_COMMIT, "Beta", BETA_COMMIT), commits(projects), "v1: " + v1);
            DependencyInfo alpha = projects.iterator().next().getDependencies().iterator().next();
            // The sha1 is the SHA-1 hex of the repository URL without its scheme and ".git",
            // joined by underscores with the commit and "SWIFT".
            assertEquals(DigestUtils.sha1Hex("example.com/org/alpha_" + ALPHA_COMMIT + "_SWIFT"), alpha.getSha1());
        }
    }

    @Test
    void withoutCheckoutsTheFlatListOfPackageResolvedComesBack(@TempDir Path folder) throws Exception {
        app(folder, false);
        // Without checkouts there are no manifests to give names or children.
        FileUtils.deleteDirectory(folder.resolve(".build").toFile());
        Collection<AgentProjectInfo> projects = Scans.scan(folder);
        // From format 2 the names are the lower-case identities, and every pin is a root.
        assertEquals(List.of("0 alpha 1.2.3", "0 beta 2.0.1"), Scans.tree(projects));
        assertEquals(Map.of("alpha", ALPHA_COMMIT, "beta", BETA_COMMIT), commits(projects));

        write(folder.resolve("Package.resolved"), resolved(true));
        // From format 1 the package field gives the capitalised names, but the list is still flat.
        assertEquals(List.of("0 Alpha 1.2.3", "0 Beta 2.0.1"), Scans.tree(Scans.scan(folder)));

        Files.delete(folder.resolve("Package.resolved"));
        // With neither checkouts nor Package.resolved, the scan reports no dependencies.
        assertTrue(Scans.tree(Scans.scan(folder)).isEmpty());
    }

    @Test
    void aLocalPackageThatIsScannedTooReportsOnlyWhatItsUserLeftOut(@TempDir Path folder) throws Exception {
        // A format 2 pin list holding only Beta, shared by both packages.
        String betaOnly = "{\"pins\": [" + pin(false, "Beta", BETA, BETA_COMMIT, "2.0.1") + "], \"version\": 2}";
        write(folder.resolve("app/Package.swift"), manifest("App", ".package(path: \"../lib\")"));
        write(folder.resolve("app/Package.resolved"), betaOnly);
        write(folder.resolve("app/.build/checkouts/beta/Package.swift"), manifest("Beta"));
        write(folder.resolve("lib/Package.swift"), manifest("Lib", ".package(url: \"" + BETA + "\", from: \"2.0.0\")"));
        write(folder.resolve("lib/Package.resolved"), betaOnly);
        write(folder.resolve("lib/.build/checkouts/beta/Package.swift"), manifest("Beta"));
        // The app reports Lib, its local package, at version 0.0.0 with Beta under it; scanning
        // lib on its own adds nothing more to the result.
        List<String> appTree = List.of("0 Lib 0.0.0", "1 Beta 2.0.1");
        assertEquals(appTree, Scans.tree(Scans.scan(folder)));

        // the local package fails to resolve on its own, but its user covered it
        FileUtils.deleteDirectory(folder.resolve("lib/.build").toFile());
        Files.delete(folder.resolve("lib/Package.resolved"));
        // The tree is unchanged after lib loses its checkouts and its Package.resolved.
        assertEquals(appTree, Scans.tree(Scans.scan(folder)));
    }
}
