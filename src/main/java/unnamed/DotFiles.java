/*
 * Loads DOT graph files with JGraphT into directed graphs of DotNode vertices, caches them by the
 * path string they were read from, and keeps per-path indexes from vertex name to vertex and from
 * a called name to the vertices pointing at it. loadGraph is the only method that fills the cache
 * and the indexes. findGraph, writeGraphs and updateFromDirectory all work on the graphs it
 * stored. updateFromDirectory either merges a file into an already loaded graph with the same file
 * name and writes that graph back, or copies the file into outputDir and loads the copy, so
 * outputDir must be set before it runs.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.DOTExporter;
import org.jgrapht.io.DOTImporter;
import org.jgrapht.io.ExportException;
import org.jgrapht.io.ImportException;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class DotFiles {
    private Map<String, Set<String>> sourceNames = new HashMap<String, Set<String>>();
    /**
     * Per graph path, the label index built by loadGraph: a target name, cut before any
     * parenthesis, mapped to the vertices whose edges point at that target.
     */
    Map<String, Map<String, Set<DotNode>>> labelIndexByGraph = new HashMap<>();
    private Map<String, Map<String, DotNode>> vertexIndexByGraph = new HashMap<>();

    /**
     * Replaced on each new load, so these two fields hold the indexes of the last graph loadGraph
     * read; earlier graphs stay reachable through the ByGraph maps.
     */
    private Map<String, Set<DotNode>> labelIndex = new HashMap<String, Set<DotNode>>();
    private Map<String, DotNode> vertexIndex = new HashMap<String, DotNode>();

    /**
     * Keyed by the exact path string given to loadGraph, so two spellings of one file, such as
     * a/x.dot and ./a/x.dot, become two entries.
     */
    public Map<String, DefaultDirectedGraph<DotNode, DefaultEdge>> graphs = new HashMap<String, DefaultDirectedGraph<DotNode, DefaultEdge>>();

    public String outputDir;

    public DotFiles() {
        this.graphs = new HashMap<String, DefaultDirectedGraph<DotNode, DefaultEdge>>();
        this.sourceNames = new HashMap();
    }

    public static String stripSpecialChars(String text) {
        // Every occurrence of each listed character is removed; for example, the text "a:b;" in
        // double quotes becomes ab.
        return text.replaceAll(";", "").replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\"", "");
    }

    public static String stripParams(String text) {
        text = DotFiles.stripSpecialChars(text);
        if (text.contains("(")) {
            // Cuts at the first opening parenthesis after stripping and trims, so foo (int x)
            // becomes foo; text without a parenthesis is returned stripped but untrimmed.
            text = text.substring(0, text.indexOf("(")).trim();
        }
        return text;
    }

    @SneakyThrows
    public static DefaultDirectedGraph<DotNode, DefaultEdge> parseGraph(String dot) {
        // Each backslash is doubled before parsing, so the importer reads it as an escaped
        // backslash rather than as the start of an escape.
        dot = dot.replace("\\", "\\\\");
        StringReader stringReader = new StringReader(dot);
        Throwable primary = null;
        DefaultDirectedGraph<DotNode, DefaultEdge> defaultDirectedGraph = new DefaultDirectedGraph<DotNode, DefaultEdge>(DefaultEdge.class);
        try {
            // Vertices are built from their DOT ids and hold the graph being filled, while edge
            // labels and attributes are dropped; a parse error is rethrown after the reader is
            // closed.
            new DOTImporter((id, attributes) -> new DotNode((String)id, defaultDirectedGraph), (from, to, label, attributes) -> new DefaultEdge()).importGraph(defaultDirectedGraph, stringReader);
        }
        catch (Throwable importError) {
            primary = importError;
            throw importError;
        }
        finally {
            // The reader is always closed; if closing fails after an import error, that failure is
            // attached as suppressed so the import error is the one thrown.
            if (stringReader != null) {
                if (primary != null) {
                    try {
                        stringReader.close();
                    }
                    catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    stringReader.close();
                }
            }
        }
        return defaultDirectedGraph;
    }

    public final DefaultDirectedGraph<DotNode, DefaultEdge> findGraph(String name) {
        // Matches on file name only, so findGraph("calls") finds a graph loaded from
        // out/a/calls.dot; with several matches the first in HashMap order wins, and null means
        // none.
        return this.graphs.entrySet().stream().filter(entry -> new File(entry.getKey()).getName().equals(name + ".dot")).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private static DefaultDirectedGraph<DotNode, DefaultEdge> readGraph(String path) throws IOException, ImportException {
        // Lines are read as UTF-8 and rejoined with \n, so CRLF files reach the parser with plain
        // newlines and no trailing newline.
        return DotFiles.parseGraph(String.join("\n", FileUtils.readLines(new File(path), StandardCharsets.UTF_8)));
    }

    @SneakyThrows
    public final DefaultDirectedGraph<DotNode, DefaultEdge> loadGraph(String path) {
        // Only the first call for a path string reads the file; later calls return the cached
        // graph and leave the current indexes as they are.
        if (!this.graphs.containsKey(path)) {
            DefaultDirectedGraph<DotNode, DefaultEdge> defaultDirectedGraph = DotFiles.readGraph(path);
            this.graphs.put(path, defaultDirectedGraph);
            this.labelIndex = new HashMap<String, Set<DotNode>>();
            this.vertexIndex = new HashMap<String, DotNode>();
            Set<DotNode> vertices = defaultDirectedGraph.vertexSet();
            vertices.forEach(vertex -> this.vertexIndex.put(vertex.getName(), vertex));
            // index every vertex under the names of the vertices it points to
            for (DotNode v : vertices) {
                for (DefaultEdge edge : defaultDirectedGraph.outgoingEdgesOf(v)) {
                    String label = defaultDirectedGraph.getEdgeTarget(edge).getName();
                    // Only names with a parenthesis are cut and lose all whitespace, so target foo
                    // (int a) gives key foo, while target foo bar keeps its space.
                    if (label.contains("(")) {
                        label = label.substring(0, label.indexOf("(")).replaceAll("\\s+", "");
                    }
                    // Values are sets, so a source with several edges to targets sharing one key
                    // is stored once.
                    if (!this.labelIndex.containsKey(label)) {
                        this.labelIndex.put(label, new HashSet());
                    }
                    this.labelIndex.get(label).add(v);
                }
            }
            this.labelIndexByGraph.put(path, this.labelIndex);
            this.vertexIndexByGraph.put(path, this.vertexIndex);
        }
        return this.graphs.get(path);
    }

    @SneakyThrows
    public static Path readSourcePath(String path) {
        Path sourcePath = null;
        FileReader fileReader = new FileReader(path);
        Throwable primary = null;
        try {
            BufferedReader reader = new BufferedReader(fileReader);
            Throwable readerPrimary = null;
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Takes the first line whose trimmed text starts with the // Path: marker, so
                    // a line reading // Path: src/a.js gives src/a.js; the result is null when no
                    // line has it.
                    if (!line.trim().startsWith("// Path:")) continue;
                    sourcePath = Paths.get(line.trim().replace("// Path:", "").trim());
                    break;
                }
            }
            catch (Throwable readError) {
                readerPrimary = readError;
                throw readError;
            }
            finally {
                if (reader != null) {
                    if (readerPrimary != null) {
                        try {
                            reader.close();
                        }
                        catch (Throwable closeError) {
                            readerPrimary.addSuppressed(closeError);
                        }
                    } else {
                        reader.close();
                    }
                }
            }
        }
        catch (Throwable readError) {
            primary = readError;
            throw readError;
        }
        finally {
            if (fileReader != null) {
                if (primary != null) {
                    try {
                        fileReader.close();
                    }
                    catch (Throwable closeError) {
                        primary.addSuppressed(closeError);
                    }
                } else {
                    fileReader.close();
                }
            }
        }
        return sourcePath;
    }

    private static void writeGraph(String path, DefaultDirectedGraph<DotNode, DefaultEdge> graph) throws ExportException {
        DOTExporter<DotNode, DefaultEdge> exporter = new DOTExporter<>();
        // Vertex ids come from getQuotedName and no label or attribute providers are set, so only
        // ids and edges are written, replacing the file at path.
        exporter.setVertexIDProvider(DotNode::getQuotedName);
        exporter.exportGraph(graph, new File(path));
    }

    @SneakyThrows
    public final void updateFromDirectory(String directory, Predicate<String> predicate) {
        // Set by any failing file; the walk goes on, so every file is tried before one IOException
        // is thrown at the end.
        AtomicBoolean err = new AtomicBoolean(false);
        // Files.walk recurses into subdirectories and holds open directory handles until the
        // stream is closed in the finally below.
        Stream<Path> stream = Files.walk(Paths.get(directory));
        Throwable primary = null;
        try {
            stream
                    .filter(Files::isRegularFile)
                    .map(Path::toString)
                    .filter(predicate)
                    .forEach(path -> {
                        try {
                            String name = new File(path).getName();
                            // a graph with the same file name is merged into the loaded one and written back
                            if (this.graphs.keySet().stream().map(g -> new File(g).getName()).anyMatch(g -> g.equals(name))) {
                                // For example, if a/x.dot and then b/x.dot are found, a/x.dot is
                                // copied to outputDir and loaded, and b/x.dot is then merged into
                                // that copy.
                                String graphName = this.graphs.keySet().stream().filter(g -> new File(g).getName().equals(name)).findFirst().orElse(null);
                                DefaultDirectedGraph<DotNode, DefaultEdge> graph = this.graphs.get(graphName);
                                DefaultDirectedGraph<DotNode, DefaultEdge> g2 = DotFiles.readGraph(path);
                                // Graphs.addGraph adds g2's vertices and edges to the loaded
                                // graph, which is then written back to the path it was loaded
                                // from.
                                Graphs.addGraph(graph, g2);
                                DotFiles.writeGraph(graphName, graph);
                            } else {
                                String newPath = this.outputDir + File.separator + name;
                                // Files.copy without options fails if outputDir already holds a
                                // file with that name; the IOException is logged and marks the run
                                // as failed.
                                Files.copy(Paths.get(path), Paths.get(newPath));
                                this.loadGraph(newPath);
                            }
                        }
                        catch (IOException | ImportException | ExportException e) {
                            LoggerQueueSingleton.getInstance().log("Update dots from files error: " + e.getClass() + " cause: " + e.getCause() + " message: " + e.getMessage());
                            err.set(true);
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
        if (err.get()) {
            // A bare IOException only signals that at least one file failed; the details are in
            // the log.
            throw new IOException();
        }
    }

    public final void writeGraphs(Set<DefaultDirectedGraph<DotNode, DefaultEdge>> graphSet) throws ExportException {
        for (DefaultDirectedGraph<DotNode, DefaultEdge> graph : graphSet) {
            // The cache key is found by equals against the cached graphs; a graph that is not in
            // the cache is skipped.
            String name = this.graphs.entrySet().stream().filter(entry -> entry.getValue().equals(graph)).map(Map.Entry::getKey).findFirst().orElse(null);
            if (name == null) continue;
            DotFiles.writeGraph(name, graph);
        }
    }
}
