package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An output of a node: the value it produces, joined to the nodes that read it.
 */
public class OutDataPort {

    /**
     * An out-port may feed many readers. The collection is final and only ever grows.
     */
    private final Collection<DataFlowConnection> connections = new ArrayList<>();

    /**
     * Adds the port to the owner's out-ports.
     */
    public OutDataPort(AbstractRepresentationNode owner) {
        owner.getOutDataPorts().add(this);
    }

    public Collection<DataFlowConnection> getConnections() {
        return connections;
    }
}
