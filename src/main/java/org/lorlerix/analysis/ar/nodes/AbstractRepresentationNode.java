package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;

/**
 * A node of the abstract representation (AR) of a source file. It sits in the tree of its file
 * (parent and children) and, once its type's graph is built (ARType.getAnalysisRoot), in the ring
 * of that type's nodes, where its in-ports are connected to the out-ports of the nodes that
 * produce the values it reads. Only the syntax fields of the subclasses come from the parsers'
 * JSON; the fields here are all set at run time.
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {

    /**
     * The innermost type that holds this node.
     */
    transient ARType parent;
    /**
     * The variables this node reads and writes; the data edges are built from them.
     */
    transient List<VariableName> inData = new ArrayList<>();
    /**
     * Each list is replaced as a whole by its setter, not copied.
     */
    transient List<VariableName> outData = new ArrayList<>();
    /**
     * The ports add themselves here in their constructors. A node gets ports only through new
     * InDataPort(node) and new OutDataPort(node).
     */
    private transient ArrayList<InDataPort> inDataPorts = new ArrayList<>();
    private transient ArrayList<OutDataPort> outDataPorts = new ArrayList<>();
    private transient StubNode stubNode;
    private transient ARTypeEntry enclosingFunctionEntry;
    /**
     * Not transient, unlike the other fields here.
     */
    private Position position;

    public abstract <T, R> T accept(ARVisitor<T, R> visitor, R param);

    /**
     * The stub node of the ring this node is in.
     */
    public StubNode getStubNode() {
        return stubNode;
    }

    @Override
    public void setStubNode(StubNode stubNode) {
        this.stubNode = stubNode;
    }

    /**
     * The direct sub-nodes, in the order they are evaluated. Leaves have none.
     */
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    /**
     * All nodes below this one, without it, each once.
     */
    public Collection<AbstractRepresentationNode> getDescendants() {
        // The LinkedHashSet keeps the depth-first order of first visit and drops repeats.
        Set<AbstractRepresentationNode> descendants = new LinkedHashSet<>();
        addDescendants(descendants);
        return descendants;
    }

    private void addDescendants(Set<AbstractRepresentationNode> descendants) {
        for (AbstractRepresentationNode child : getChildren()) {
            // Null children are skipped. A child that is already in the set is not walked again,
            // so a node reached twice, or a cycle, ends the descent there.
            if (child != null && descendants.add(child)) child.addDescendants(descendants);
        }
    }

    public List<VariableName> getInData() {
        return inData;
    }

    public void setInData(List<VariableName> inData) {
        this.inData = inData;
    }

    public List<VariableName> getOutData() {
        return outData;
    }

    public void setOutData(List<VariableName> outData) {
        this.outData = outData;
    }

    public ARTypeEntry getEnclosingFunctionEntry() {
        return enclosingFunctionEntry;
    }

    protected void setEnclosingFunctionEntry(ARTypeEntry entry) {
        this.enclosingFunctionEntry = entry;
    }

    public ARType getParent() {
        return parent;
    }

    public void setParent(ARType parent) {
        this.parent = parent;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * The types declared directly in this node: the declarations of a type, none for other nodes.
     */
    public Set<ARType> getDirectSubtypes() {
        // A new set on each call, so changing it leaves the type's declarations as they are.
        if (!(this instanceof ARType)) return Collections.emptySet();
        return new LinkedHashSet<>(((ARType) this).getDeclarations());
    }

    public Collection<ARType> getDirectSubtypes(String name) {
        // Objects.equals lets a null name match the types whose name is null.
        return getDirectSubtypes().stream().filter(t -> Objects.equals(t.getName(), name)).collect(Collectors.toList());
    }

    /**
     * The file this node is in: itself for a file, else the nearest file among its parents.
     */
    public ARFile getARFile() {
        // Walks up the parents. The result is null when no file is found above this node, and
        // getFilepath then returns null too.
        AbstractRepresentationNode node = this;
        while (node != null && !(node instanceof ARFile)) node = node.getParent();
        return (ARFile) node;
    }

    public String getFilepath() {
        ARFile file = getARFile();
        return file == null ? null : file.getFilepath();
    }

    /**
     * Source-like text of the node, for messages.
     */
    public String toCode() {
        return toString();
    }

    public ArrayList<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }

    /**
     * Puts the types on every connection of every out-port of this node.
     */
    public void setOutDataPortsValues(Set<ARType> values) {
        // Every connection gets the same set instance, because setData keeps the set it is given.
        // A later change to that set is seen on all of them.
        for (OutDataPort port : getOutDataPorts()) {
            for (DataFlowConnection connection : port.getConnections()) connection.setData(values);
        }
    }

    /**
     * The non-null nodes among the given ones, for getChildren.
     */
    static List<AbstractRepresentationNode> present(AbstractRepresentationNode... nodes) {
        // Keeps the order of the arguments. For example, (a, null, b) gives [a, b].
        return Arrays.stream(nodes).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
