package unnamed;

import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * A vertex of a DOT graph, by its name, in the graph that holds it; equal only to itself.
 */
public final class DotNode {

    private final String name;
    public final DefaultDirectedGraph<DotNode, DefaultEdge> graph;

    /**
     * A lookup needs the instance held by graph; a new DotNode with the same name is another
     * vertex.
     */
    public DotNode(String name, DefaultDirectedGraph<DotNode, DefaultEdge> graph) {
        this.name = name;
        this.graph = graph;
    }

    public String getName() {
        return name;
    }

    /**
     * The name as a DOT id: in double quotes, with its quotes and backslashes escaped.
     */
    public String getQuotedName() {
        // Backslashes are escaped first, so the ones added for quotes are not doubled: a"b\c
        // becomes "a\"b\\c".
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public Set<DefaultEdge> getOutgoingEdges() {
        // Throws IllegalArgumentException when this node is not a vertex of graph.
        return graph.outgoingEdgesOf(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
