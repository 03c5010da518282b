package org.lorlerix.agent.dependency.resolver.r;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.files.FilesUtils;

/**
 * Reads the packages of an R project, their versions and the requirements between them from the
 * packrat/packrat.lock that packrat writes: a DCF file of blank-line separated blocks of
 * "Field: value" lines, a header block and then one block per package.
 */
public class PackratDependencyCollector {

    /**
     * Relative to the project folder; File.separator keeps the path native to the platform.
     */
    private static final String PACKRAT_LOCK = "packrat" + File.separator + "packrat.lock";

    /**
     * One project whose dependencies are the packages that no other package requires, each with
     * the packages it requires as children; with no dependencies when the lock file cannot be read.
     */
    public Collection<AgentProjectInfo> collectDependencies(String topLevelFolder) {
        // Kept as each dependency's dependency file, so every package points back to this lock.
        String lock = new File(topLevelFolder, PACKRAT_LOCK).getPath();
        Map<String, DependencyInfo> byName = new LinkedHashMap<>();
        Map<String, Set<String>> requires = new HashMap<>();
        for (Map<String, String> block : readDcf(FilesUtils.readFileAsList(lock))) {
            String name = block.get("Package");
            // The header block has no Package field and is skipped, as is any other block without
            // one.
            if (name == null) {
                continue;
            }
            DependencyInfo dependency = new DependencyInfo(name, name, block.get("Version"));
            dependency.setDependencyType(DependencyType.R);
            dependency.setDependencyFile(lock);
            // A repeated Package replaces the earlier block but keeps its first position in the
            // order.
            byName.put(name, dependency);
            // Requires may list names over several lines, for example "Rcpp,\n    digest" read as
            // "Rcpp, digest", which gives [Rcpp, digest]. A leading separator or an absent
            // Requires gives an empty name.
            Set<String> required = new LinkedHashSet<>(Arrays.asList(block.getOrDefault("Requires", "").split("[,\\s]+")));
            // Removes that empty name, so a package with no Requires has an empty set.
            required.remove("");
            requires.put(name, required);
        }
        Set<String> roots = new LinkedHashSet<>(byName.keySet());
        // A package required by any other one is not a root. When every package lies on a cycle
        // there are no roots and the project has no dependencies.
        requires.values().forEach(roots::removeAll);
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(DependencyInfoUtils.buildHierarchyTreeDeduped(roots, requires, byName));
        return Collections.singletonList(project);
    }

    /**
     * The blocks of the DCF lines; an indented line continues the field above it.
     */
    private static List<Map<String, String>> readDcf(List<String> lines) {
        List<Map<String, String>> blocks = new LinkedList<>();
        Map<String, String> block = new LinkedHashMap<>();
        String field = null;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                if (!block.isEmpty()) {
                    blocks.add(block);
                    block = new LinkedHashMap<>();
                }
                field = null;
            } else if (Character.isWhitespace(line.charAt(0)) && field != null) {
                block.merge(field, " " + line.trim(), String::concat);
            } else if (line.indexOf(':') > 0) {
                field = line.substring(0, line.indexOf(':')).trim();
                block.put(field, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        // The last block needs no blank line after it.
        if (!block.isEmpty()) {
            blocks.add(block);
        }
        return blocks;
    }
}
