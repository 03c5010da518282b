package org.lorlerix.analysis.ar.nodes;

/**
 * An input of a node: one value it reads, joined to the node that produces it.
 */
public class InDataPort {

    private DataFlowConnection connection;

    /**
     * Adds the port to the owner's in-ports.
     */
    public InDataPort(AbstractRepresentationNode owner) {
        // Registers itself on construction. The connection stays null until a DataFlowConnection
        // targets this port.
        owner.getInDataPorts().add(this);
    }

    public DataFlowConnection getConnection() {
        return connection;
    }

    /**
     * Package-private: only DataFlowConnection sets it.
     */
    void setConnection(DataFlowConnection connection) {
        this.connection = connection;
    }
}
