package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * A data edge from an out-port to an in-port, carrying the types the value may have.
 */
public class DataFlowConnection {

    private Set<ARType> data = new HashSet<>();

    /**
     * Joins the two ports through this connection.
     */
    public DataFlowConnection(OutDataPort from, InDataPort to) {
        // Registers itself on both ports. An in-port keeps one connection, so a later connection
        // to the same in-port takes its place there.
        from.getConnections().add(this);
        to.setConnection(this);
    }

    public Set<ARType> getData() {
        return data;
    }

    /**
     * Keeps the given set, not a copy.
     */
    public void setData(Set<ARType> data) {
        this.data = data;
    }

    public void clearData() {
        // Replaces the set rather than clearing it, so a set shared with other connections is left
        // intact.
        this.data = new HashSet<>();
    }
}
