/*
 * Runs a FileSystemScanOrigin over folders with the given settings and flattens the resulting
 * dependency trees into "depth name version" strings for assertions. scan turns key=value strings
 * into Properties, passes them with the folder list to an FSAConfigurationManager, runs the scan
 * and returns the projects; tree walks each project's dependencies depth first.
 */
package org.lorlerix.fs.scanOrigins;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * Runs the file-system scan of the start over folders, with settings given as key=value pairs.
 */
public final class Scans {

    private Scans() {
    }

    public static Collection<AgentProjectInfo> scan(List<Path> folders, String... settings) {
        Properties properties = new Properties();
        for (String setting : settings) {
            String[] keyValue = setting.split("=", 2);
            properties.setProperty(keyValue[0], keyValue[1]);
        }
        List<String> dirs = folders.stream().map(Path::toString).collect(Collectors.toList());
        FileSystemScanOrigin origin = new FileSystemScanOrigin(new FSAConfigurationManager(properties, dirs));
        // The scan must run before the project details are read.
        origin.scan();
        return origin.getProjectsDetails().getProjects();
    }

    public static Collection<AgentProjectInfo> scan(Path folder, String... settings) {
        return scan(Arrays.asList(folder), settings);
    }

    /**
     * The dependencies of the projects and all their descendants, each as "name version" by its
     * tree depth, for assertions: e.g. "0 a 1.0", "1 b 2.0".
     */
    public static List<String> tree(Collection<AgentProjectInfo> projects) {
        List<String> lines = new ArrayList<>();
        for (AgentProjectInfo project : projects) {
            add(project.getDependencies(), 0, lines);
        }
        return lines;
    }

    /**
     * Pre-order walk: a parent's line comes before its children's lines, which get depth + 1; an
     * empty collection adds nothing.
     */
    private static void add(Collection<DependencyInfo> dependencies, int depth, List<String> lines) {
        for (DependencyInfo dependency : dependencies) {
            lines.add(depth + " " + dependency.getArtifactId() + " " + dependency.getVersion());
            add(dependency.getChildren(), depth + 1, lines);
        }
    }
}
