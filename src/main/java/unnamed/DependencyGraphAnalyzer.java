package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.AllDirectedPaths;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.ImportException;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * The files of an application and of its packages that lead, through require, from the
 * application's main file to the files of vulnerable elements, with those paths (each a list of
 * files from the main file on).
 */
public final class DependencyGraphAnalyzer {

    /**
     * Static, so paths add up across calls and threads until clearAllPaths. Iterating it needs a
     * lock on the set itself.
     */
    private static final Set<List<String>> allPaths = Collections.synchronizedSet(new HashSet<>());

    public static void clearAllPaths() {
        allPaths.clear();
    }

    /**
     * The live set, not a copy.
     */
    public static Set<List<String>> getAllPaths() {
        return allPaths;
    }

    /**
     * Whether the file is in the application's folder (the folder of the application file) and
     * not in its node_modules.
     */
    public static boolean isAncestorOutsideNodeModules(File app, File file) {
        // app may be the application file or its folder.
        File dir = app.isFile() ? app.getAbsoluteFile().getParentFile() : app.getAbsoluteFile();
        String relative = dir.toPath().normalize().relativize(file.getAbsoluteFile().toPath().normalize()).toString();
        // For app /a/app.js, /a/lib/x.js gives "lib/x.js" and is kept, while /b/y.js gives
        // "../b/y.js" and is dropped. Any relative path containing "node_modules" is dropped.
        return !relative.startsWith("..") && !relative.contains("node_modules");
    }

    /**
     * Builds the require graph from the application's main file over the packages of the
     * application and of the main files of its dependencies (written to the output folder when
     * writeGraph is set), and keeps its paths to the element files; gives the files on them.
     */
    public Set<File> getFilesContainingVulnerableStrings(String app, Set<File> elementFiles, LoggerQueueSingleton logger, boolean writeGraph,
                                                         Set<File> mains, LanguageAnalysisConfig config) throws IOException, ExecutionException, ImportException {
        File appFile = new File(app);
        // Canonical, since vertices are matched below by exact path string.
        File initFile = (appFile.isFile() ? appFile : NodePackageUtils.resolveMainFile(appFile, true)).getCanonicalFile();
        Set<PackageId> packages = new HashSet<>();
        Set<File> packageFiles = new HashSet<>(mains);
        packageFiles.add(initFile);
        for (File file : packageFiles) {
            // The nearest folder upward with a package id counts; a file with none adds no
            // package.
            for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
                Optional<PackageId> id = NodePackageUtils.readPackageId(dir.getPath());
                if (id.isPresent()) {
                    packages.add(id.get());
                    break;
                }
            }
        }
        DependencyGraphBuilder builder = new DependencyGraphBuilder();
        builder.buildDependencyGraph(initFile.getPath(), packages, mains);
        if (writeGraph) {
            FileUtils.writeStringToFile(new File(config.outputDir, "dependency_graph.dot"), builder.dotGraph, StandardCharsets.UTF_8);
        }
        DefaultDirectedGraph<DotNode, DefaultEdge> graph = DotFiles.parseGraph(builder.dotGraph);
        Set<File> files = new HashSet<>();
        // Without the main file in the graph no path is found, but each element file is still
        // looked up.
        DotNode init = graph.vertexSet().stream().filter(v -> v.getName().equals(initFile.getPath())).findFirst().orElse(null);
        for (File elementFile : elementFiles) {
            String target = elementFile.getCanonicalPath();
            DotNode end = graph.vertexSet().stream().filter(v -> v.getName().equals(target)).findFirst().orElse(null);
            if (init == null || end == null) {
                continue;
            }
            // Simple paths only, with no length limit; their number can grow very fast on a dense
            // graph.
            for (GraphPath<DotNode, DefaultEdge> path : new AllDirectedPaths<>(graph).getAllPaths(init, end, true, null)) {
                List<String> names = path.getVertexList().stream().map(DotNode::getName).collect(Collectors.toList());
                allPaths.add(names);
                names.forEach(name -> files.add(new File(name)));
            }
        }
        // Counts the shared set, including paths from earlier calls not yet cleared.
        logger.log("    VIA: require paths to the vulnerable files: " + allPaths.size());
        return files;
    }
}
