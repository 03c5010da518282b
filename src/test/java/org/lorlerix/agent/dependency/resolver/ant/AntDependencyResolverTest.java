/*
 * Checks that scanning a folder with an Ant build file reports the jars it references, each with
 * its SHA-1, through Scans.scan, which returns one AgentProjectInfo per project found. The jar
 * helper builds small one-entry archives whose bytes differ with their content, and sha1ByName
 * turns a project into a map from artifact id to checksum for comparison. The tests cover a plain
 * classpath build, the recommendation handler that switches Ant on, a "lorlerix" target whose
 * modules each become a project, the need for a build file in the top folder, Ivy resolution, and
 * modules not carrying over from one build file to the next.
 */
package org.lorlerix.agent.dependency.resolver.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.fs.scanOrigins.Scans;

class AntDependencyResolverTest {

    private static final String CLASSPATH_BUILD = "<project name='demo' default='build' basedir='.'>"
            + "<path id='compile.classpath'><fileset dir='lib' includes='*.jar'/></path><target name='build'/></project>";

    /**
     * Parent folders are created first, so a path such as lib/one.jar works in an empty temporary
     * folder; the single entry content.txt holds the given text, so "one" and "two" give different
     * bytes and different checksums.
     */
    static Path jar(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("content.txt"));
            zip.write(content.getBytes());
        }
        return file;
    }

    private static Map<String, String> sha1ByName(AgentProjectInfo project) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so two dependencies
        // with the same artifact id fail the test rather than one hiding the other.
        return project.getDependencies().stream().collect(Collectors.toMap(DependencyInfo::getArtifactId, DependencyInfo::getSha1));
    }

    @Test
    void startFindsTheJarsOfAnAntProjectWithTheirSha1(@TempDir Path folder) throws Exception {
        Path one = jar(folder.resolve("lib/one.jar"), "one");
        Path two = jar(folder.resolve("lib/two.jar"), "two");
        Files.writeString(folder.resolve("build.xml"), CLASSPATH_BUILD);
        Map<String, String> expected = new HashMap<>();
        expected.put("one.jar", DigestUtils.sha1Hex(Files.readAllBytes(one)));
        expected.put("two.jar", DigestUtils.sha1Hex(Files.readAllBytes(two)));

        // With no settings the folder yields exactly one project, and its dependencies are both
        // jars of lib.
        Collection<AgentProjectInfo> projects = Scans.scan(folder);
        assertEquals(1, projects.size());
        assertEquals(expected, sha1ByName(projects.iterator().next()));

        // Restricting the path ids to compile.* must give the same two jars, since the only path
        // in the build matches.
        projects = Scans.scan(folder, "ant.pathIdIncludes=compile.*");
        assertEquals(expected, sha1ByName(projects.iterator().next()));
    }

    @Test
    void recommendationSwitchesAntOnOnlyForABuildXml(@TempDir Path folder) throws Exception {
        jar(folder.resolve("lib/one.jar"), "one");
        Map<String, Object> params = new HashMap<>();
        Set<String> files = new HashSet<>();
        files.add(folder.resolve("lib/one.jar").toString());
        // With only a jar in the file set the handler adds nothing, and a scan of a folder without
        // build.xml gives a project with no dependencies.
        new AntDependencyResolver().recommendationHandler(files, params);
        assertTrue(params.isEmpty());
        assertTrue(Scans.scan(folder).iterator().next().getDependencies().isEmpty());

        // The file set holds plain path strings; once build.xml is among them the handler sets
        // ant.resolveDependencies to TRUE, and the scan then finds one.jar.
        files.add(folder.resolve("build.xml").toString());
        Files.writeString(folder.resolve("build.xml"), CLASSPATH_BUILD);
        new AntDependencyResolver().recommendationHandler(files, params);
        assertEquals(Boolean.TRUE, params.get("ant.resolveDependencies"));
        assertEquals(1, Scans.scan(folder).iterator().next().getDependencies().size());
    }

    @Test
    void lorlerixTargetGivesAProjectPerModule(@TempDir Path folder) throws Exception {
        jar(folder.resolve("m1/a.jar"), "a");
        jar(folder.resolve("m2/b.jar"), "b");
        jar(folder.resolve("m2/c.jar"), "c");
        // Each module element inside the lorlerix element of the lorlerix target names a project,
        // and its fileset gives that project's jars.
        Files.writeString(folder.resolve("build.xml"), "<project name='multi' basedir='.'><target name='lorlerix'><lorlerix>"
                + "<module name='first'><path><fileset dir='m1' includes='*.jar'/></path></module>"
                + "<module name='second'><path><fileset dir='m2' includes='*.jar'/></path></module>"
                + "</lorlerix></target></project>");
        Collection<AgentProjectInfo> projects = Scans.scan(folder);
        Map<String, Set<String>> modules = new HashMap<>();
        for (AgentProjectInfo project : projects) {
            // Projects are keyed by the artifact id of their coordinates, and jar names go into a
            // TreeSet so the comparison ignores order.
            modules.put(project.getCoordinates().getArtifactId(), new TreeSet<>(sha1ByName(project).keySet()));
        }
        // The map is passed as the message so a failure shows which modules were found.
        assertEquals(2, modules.size(), modules.toString());
        assertEquals(new TreeSet<>(Set.of("a.jar")), modules.get("first"));
        assertEquals(new TreeSet<>(Set.of("b.jar", "c.jar")), modules.get("second"));
    }

    @Test
    void defaultScanNeedsABuildXmlInTheTopFolder(@TempDir Path folder) throws Exception {
        // The build file sits only in sub; scanning the top folder gives one project with no
        // dependencies, while scanning sub itself finds the jar.
        jar(folder.resolve("sub/lib/one.jar"), "one");
        Files.writeString(folder.resolve("sub/build.xml"), CLASSPATH_BUILD);
        Collection<AgentProjectInfo> projects = Scans.scan(folder);
        assertEquals(1, projects.size());
        assertTrue(projects.iterator().next().getDependencies().isEmpty());
        assertEquals(1, Scans.scan(folder.resolve("sub")).iterator().next().getDependencies().size());
        // The build file is still in place after both scans.
        assertTrue(new File(folder.toFile(), "sub/build.xml").isFile());
    }

    @Test
    void ivyResultsStayWhenTheTopFolderHasNoBuildXml(@TempDir Path folder) throws Exception {
        Path sub = folder.resolve("sub");
        // The jar lies at repo/acme/tool/1.0/tool.jar, which matches the artifact pattern
        // organisation/module/revision/artifact.ext with ${ivy.settings.dir} being sub.
        jar(sub.resolve("repo/acme/tool/1.0/tool.jar"), "tool");
        Files.writeString(sub.resolve("ivysettings.xml"), "<ivysettings><settings defaultResolver='local'/>"
                + "<caches defaultCacheDir='${ivy.settings.dir}/cache'/><resolvers><filesystem name='local'>"
                + "<artifact pattern='${ivy.settings.dir}/repo/[organisation]/[module]/[revision]/[artifact].[ext]'/>"
                + "</filesystem></resolvers></ivysettings>");
        Files.writeString(sub.resolve("ivy.xml"), "<ivy-module version='2.0'><info organisation='demo' module='app'/>"
                + "<dependencies><dependency org='acme' name='tool' rev='1.0'/></dependencies></ivy-module>");
        Files.writeString(sub.resolve("build.xml"), CLASSPATH_BUILD);
        // The expected id is "tool", the Ivy module name, not a file name such as "tool.jar", and
        // sub has no lib folder, so the result comes from Ivy even though the top folder has no
        // build file.
        AgentProjectInfo project = Scans.scan(folder, "ant.ivy.resolveDependencies=true").iterator().next();
        assertEquals(Set.of("tool"), sha1ByName(project).keySet());
    }

    @Test
    void eachBuildFileGivesItsOwnModulesOnly(@TempDir Path folder) throws Exception {
        jar(folder.resolve("a/m/x.jar"), "x");
        jar(folder.resolve("b/m/y.jar"), "y");
        Files.writeString(folder.resolve("a/build.xml"), moduleBuild("first"));
        Files.writeString(folder.resolve("b/build.xml"), moduleBuild("second"));
        // Both build files sit in subfolders and each gives its own module; moduleNames sorts, so
        // the expected list is alphabetical.
        assertEquals(List.of("first", "second"), moduleNames(Scans.scan(folder)));

        // Beside a file with modules, one without the target gets none left from earlier files.
        Files.writeString(folder.resolve("a/build.xml"), CLASSPATH_BUILD);
        assertEquals(List.of("second"), moduleNames(Scans.scan(folder)));
    }

    private static String moduleBuild(String module) {
        // The fileset dir m is relative to the build file's folder, so a/build.xml picks up
        // a/m/x.jar and b/build.xml picks up b/m/y.jar.
        return "<project name='p' basedir='.'><target name='lorlerix'><lorlerix><module name='" + module
                + "'><path><fileset dir='m' includes='*.jar'/></path></module></lorlerix></target></project>";
    }

    private static List<String> moduleNames(Collection<AgentProjectInfo> projects) {
        // Sorting makes the result independent of the order in which the scan returns projects.
        return projects.stream().map(project -> project.getCoordinates().getArtifactId()).sorted().collect(Collectors.toList());
    }
}
