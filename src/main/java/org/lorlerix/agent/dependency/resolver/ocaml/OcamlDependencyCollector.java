/*
 * Builds one opam project per bom file by asking opam for the recursive requirements of its
 * package, dropping the package itself and pinned entries, and shaping the flat result into a
 * tree. A package's children are those of its requirements that no other of its requirements
 * needs, and the roots are found the same way over the whole kept set. Requirement lists are
 * cached by package name for one collectDependencies call, so packages shared across bom files or
 * tree levels are listed once. Every opam call goes through one Cli, whose error flag is read
 * right after that call.
 */
package org.lorlerix.agent.dependency.resolver.ocaml;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Collects, per *.opam file, the packages installed in the opam switch that its package requires,
 * recursively, as a dependency tree. Pinned packages (the project's own, local sources) are not
 * dependencies.
 */
public class OcamlDependencyCollector {
    private final static Logger logger = LoggerFactory.getLogger(OcamlDependencyCollector.class);

    private static final String OPAM_EXTENSION = ".opam";
    /**
     * A regex, so the pipe is escaped; each listing line is read as name and version columns.
     */
    private static final String COLUMNS_SEPARATOR = "\\|";

    private final OpamCommands opamCommands;
    private final Cli cli = new Cli();

    public OcamlDependencyCollector(String switchName, String[] ignoredScopes) {
        this.opamCommands = new OpamCommands(switchName, ignoredScopes);
    }

    /**
     * One project per bom file, named after the package of the file, mapped to the file.
     */
    public Map<AgentProjectInfo, Path> collectDependencies(String topLevelFolder, Set<String> bomFiles) {
        Map<String, Map<String, String>> requiredByPackage = new HashMap<>();
        Map<AgentProjectInfo, Path> projects = new LinkedHashMap<>();
        for (String bomFile : bomFiles) {
            Path bomPath = Paths.get(bomFile);
            String fileName = bomPath.getFileName().toString();
            // Strips the extension by length, so the file name is taken to end in .opam; foo.opam
            // gives foo.
            String name = fileName.substring(0, fileName.length() - OPAM_EXTENSION.length());
            // The cache is shared, so a later bom or the tree step below reuses this list.
            Map<String, String> required = getRequired(topLevelFolder, name, requiredByPackage);
            Set<String> pinned = new HashSet<>();
            // Pinned entries come back one per line and are kept trimmed, to be matched as
            // name.version below.
            cli.runCmd(topLevelFolder, opamCommands.getOpamListCmdParams(name, true)).forEach(line -> pinned.add(line.trim()));
            if (cli.isErrorInProcess()) {
                logger.warn("Failed to list the pinned packages required by {}", name);
            }

            Set<String> packages = new LinkedHashSet<>();
            Map<String, DependencyInfo> dependencies = new HashMap<>();
            required.forEach((packageName, version) -> {
                // Excludes the bom's own package, which its list contains, and pinned entries;
                // with bar.1.0 pinned, bar at 1.0 is dropped but bar at 2.0 is kept.
                if (!packageName.equals(name) && !pinned.contains(packageName + "." + version)) {
                    packages.add(packageName);
                    DependencyInfo dependency = new DependencyInfo(packageName, packageName, version);
                    dependency.setDependencyType(DependencyType.OPAM);
                    dependencies.put(packageName, dependency);
                }
            });
            // The lists are recursive: of the packages that a package requires, its children are
            // those that none of the others requires.
            Map<String, Set<String>> requiredBy = new HashMap<>();
            for (String packageName : packages) {
                // Each kept package's own recursive list, minus itself and cut to the kept set, so
                // every set in requiredBy holds only keys of requiredBy, which direct relies on.
                Set<String> requiredByIt = new LinkedHashSet<>(getRequired(topLevelFolder, packageName, requiredByPackage).keySet());
                requiredByIt.remove(packageName);
                requiredByIt.retainAll(packages);
                requiredBy.put(packageName, requiredByIt);
            }
            Map<String, Set<String>> children = new HashMap<>();
            // If A requires B and C, and B requires C, requiredBy is A→{B,C}, B→{C}, C→{}. So A's
            // children are {B}, B's are {C}, and C has none.
            requiredBy.forEach((packageName, requiredByIt) -> children.put(packageName, direct(requiredByIt, requiredBy)));

            AgentProjectInfo project = new AgentProjectInfo();
            // The version is null when opam could not list the package, because required is then
            // empty.
            project.setCoordinates(new Coordinates(null, name, required.get(name)));
            // Roots are the kept packages that no other kept package requires; in the example
            // above only A.
            project.getDependencies().addAll(DependencyInfoUtils.buildHierarchyTreeDeduped(direct(packages, requiredBy), children, dependencies));
            logger.debug("Opam project {}: {} packages", name, packages.size());
            projects.put(project, bomPath);
        }
        return projects;
    }

    private static Set<String> direct(Set<String> packages, Map<String, Set<String>> requiredBy) {
        // Works on a copy in the input's order, so removals never touch the set being iterated.
        Set<String> direct = new LinkedHashSet<>(packages);
        for (String packageName : packages) {
            direct.removeAll(requiredBy.get(packageName));
        }
        return direct;
    }

    /**
     * The installed packages that the package requires, recursively, with the package itself, as
     * name to version; empty when opam cannot list them.
     */
    private Map<String, String> getRequired(String topLevelFolder, String name, Map<String, Map<String, String>> requiredByPackage) {
        // Null means not yet asked; an empty map is a cached failure and is not retried.
        Map<String, String> required = requiredByPackage.get(name);
        if (required == null) {
            required = new LinkedHashMap<>();
            List<String> lines = cli.runCmd(topLevelFolder, opamCommands.getOpamListCmdParams(name, false));
            if (cli.isErrorInProcess()) {
                logger.warn("Failed to list the packages required by {}", name);
            } else {
                for (String line : lines) {
                    String[] columns = line.split(COLUMNS_SEPARATOR);
                    // Lines without a separator, such as blank ones, are skipped.
                    if (columns.length >= 2) {
                        required.put(columns[0].trim(), columns[1].trim());
                    }
                }
            }
            // Cached even when opam failed, so the failure is logged once per package.
            requiredByPackage.put(name, required);
        }
        return required;
    }
}
