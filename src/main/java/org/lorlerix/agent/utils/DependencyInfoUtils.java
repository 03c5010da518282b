package org.lorlerix.agent.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

public final class DependencyInfoUtils {

    private DependencyInfoUtils() {
    }

    /**
     * The number of nodes in the trees.
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencies) {
        int size = 0;
        for (DependencyInfo dependency : dependencies) {
            // A node shared under several parents is counted once for each place it appears.
            size += 1 + countTreeSize(dependency.getChildren());
        }
        return size;
    }

    /**
     * The SHA-1 that stands for a package known by its name, version and type; null when one is missing.
     */
    public static String calculateAdditionalSha1(String name, String version, DependencyType type) {
        try {
            return new HashCalculator().calculateSha1ByNameVersionAndType(name, version, type);
        } catch (IOException e) {
            // A missing name, version or type gives null instead of an error.
            return null;
        }
    }

    /**
     * Links the dependencies, found by key, into trees under the direct ones and returns those
     * roots. Each key stands for one node, shared wherever it appears, and is linked once; an edge
     * back to a node on its own path is dropped, so the trees have no cycles. Keys with no
     * dependency are skipped.
     */
    public static List<DependencyInfo> buildHierarchyTreeDeduped(Set<String> directs, Map<String, Set<String>> children,
                                                                 Map<String, DependencyInfo> byKey) {
        List<DependencyInfo> roots = new LinkedList<>();
        // Shared across all roots, so a node's children are filled once, by the first path that
        // reaches it.
        Set<String> linked = new HashSet<>();
        for (String direct : directs) {
            DependencyInfo root = byKey.get(direct);
            if (root != null) {
                // Each root starts with an empty path.
                link(direct, children, byKey, linked, new HashSet<>());
                roots.add(root);
            }
        }
        return roots;
    }

    private static void link(String key, Map<String, Set<String>> children, Map<String, DependencyInfo> byKey,
                             Set<String> linked, Set<String> path) {
        // Already linked: its children are in place and the node is only attached again by the
        // caller.
        if (!linked.add(key)) {
            return;
        }
        path.add(key);
        DependencyInfo node = byKey.get(key);
        for (String childKey : children.getOrDefault(key, Collections.emptySet())) {
            DependencyInfo child = byKey.get(childKey);
            // A child on the current path would close a cycle. For a→b and b→a from root a, the
            // tree is a→b and b gets no child a.
            if (child == null || path.contains(childKey)) {
                continue;
            }
            link(childKey, children, byKey, linked, path);
            // Avoids listing the same child twice when the node already had it.
            if (!node.getChildren().contains(child)) {
                node.getChildren().add(child);
            }
        }
        // Leaving the path on the way back lets sibling branches still point to this node.
        path.remove(key);
    }

    /**
     * A copy of the dependency's own fields, with no children.
     */
    public static DependencyInfo shallowPartialClone(DependencyInfo dependency) {
        // Children are not copied. Checksums and module paths are added into the clone's own maps.
        DependencyInfo clone = new DependencyInfo(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion());
        clone.setSha1(dependency.getSha1());
        clone.setAdditionalSha1(dependency.getAdditionalSha1());
        clone.setFilename(dependency.getFilename());
        clone.setSystemPath(dependency.getSystemPath());
        clone.setDependencyFile(dependency.getDependencyFile());
        clone.setCommit(dependency.getCommit());
        clone.setIsModule(dependency.getIsModule());
        clone.setDependencyType(dependency.getDependencyType());
        clone.getChecksums().putAll(dependency.getChecksums());
        clone.getDependencyModulesToPaths().putAll(dependency.getDependencyModulesToPaths());
        return clone;
    }
}
