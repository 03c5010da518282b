package org.lorlerix.analysis;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.lorlerix.analysis.ar.nodes.StubNode;

/**
 * A node of an analysis graph: its successors and predecessors, and the transformer applied at
 * it. Every node gets a new id when it is created and can be found by it while it is in use.
 */
public abstract class AnalysisNode {

    /**
     * Ids start at 1 and are unique across threads.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    /**
     * Weak values: the registry keeps no node alive.
     */
    private static final Map<Integer, AnalysisNode> nodes = new MapMaker().weakValues().makeMap();

    protected transient int id;
    private transient Collection<AnalysisNode> successors = new ArrayList<>();
    private transient Collection<AnalysisNode> predecessors = new ArrayList<>();
    private transient Transformer transformer;
    private transient Color color;

    protected AnalysisNode() {
        // Registered before any subclass constructor runs, so get may return a node not yet fully
        // built.
        this.id = lastId.incrementAndGet();
        nodes.put(this.id, this);
    }

    public static AnalysisNode get(int id) {
        // Null when no node has the id or the node has been collected.
        return nodes.get(id);
    }

    public int getId() {
        return id;
    }

    public Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    /**
     * Replaces the collection. The other nodes' predecessors are not changed to match.
     */
    public void setSuccessors(Collection<AnalysisNode> successors) {
        this.successors = successors;
    }

    public Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.predecessors = predecessors;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Null until a walk sets it.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Records the stub node that starts the graph this node belongs to.
     */
    public abstract void setStubNode(StubNode stubNode);

    /**
     * Marks of a graph walk: not seen, being visited, done.
     */
    public enum Color {
        WHITE, GRAY, BLACK
    }
}
