/*
 * Walks a directory tree and loads every regular file through DotFiles as a DOT graph, which also
 * caches the graphs and their indexes there. It groups vertex names, with their parenthesised part
 * stripped, by the source module they belong to. A name that contains parentheses takes its path
 * from the text inside them; other names use the file's // Path: header line. applyPathMapping
 * builds this map and then attaches to each module the label that mapObj gives for its path.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public final class PathIndex {
    @SneakyThrows
    private static Map<ModuleNode, Set<String>> collectPathIndex(String directory, DotFiles dotFiles) {
        HashMap<ModuleNode, Set<String>> hashMap = new HashMap<ModuleNode, Set<String>>();
        Stream<Path> stream = Files.walk(Paths.get(directory));
        Throwable primary = null;
        try {
            stream
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            // loadGraph caches the graph and builds its indexes in dotFiles as a
                            // side effect.
                            DefaultDirectedGraph<DotNode, DefaultEdge> graph = dotFiles.loadGraph(path.toString());
                            for (DotNode node : graph.vertexSet()) {
                                Path p;
                                String label = node.getName();
                                p = DotFiles.readSourcePath(path.toString());
                                // a name with a parenthesised part carries its own source path
                                if (label.contains("(")) {
                                    // Takes the text between the first opening and last closing
                                    // parenthesis, so foo(src/a.js) gives src/a.js; an opening
                                    // parenthesis with no closing one throws, and the error is
                                    // logged below.
                                    label = label.substring(label.indexOf("(") + 1, label.lastIndexOf(")"));
                                    p = new File(label).toPath();
                                }
                                // A node with no parenthesis in a file without a header has no
                                // path and is skipped.
                                if (p == null) continue;
                                ModuleNode moduleNode = new ModuleNode(p);
                                hashMap.putIfAbsent(moduleNode, new HashSet());
                                // The stored name loses its parenthesised part and separator
                                // characters, and the set merges names repeated across files of
                                // the same module.
                                hashMap.get(moduleNode).add(DotFiles.stripParams(node.getName()));
                            }
                        }
                        catch (Exception e) {
                            // Any failure abandons the rest of that file after logging; nodes
                            // already added stay in the map.
                            LoggerQueueSingleton.getInstance().error(MessageCode.EUA170 + e.getMessage());
                        }
                    });
        }
        catch (Throwable walkError) {
            primary = walkError;
            throw walkError;
        }
        finally {
            if (stream != null) {
                if (primary != null) {
                    try {
                        stream.close();
                    }
                    catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    stream.close();
                }
            }
        }
        return hashMap;
    }

    public static Map<ModuleNode, Set<String>> applyPathMapping(String dir, DotFiles dotFiles, Map<Path, String> mapObj) {

        Map<ModuleNode, Set<String>> map = PathIndex.collectPathIndex(dir, dotFiles);
        Iterator<Map.Entry<ModuleNode, Set<String>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            ModuleNode node = iterator.next().getKey();
            // A path missing from mapObj passes null to addLabel.
            node.addLabel(mapObj.get(node.getPath()));
        }
        return map;
    }
}
