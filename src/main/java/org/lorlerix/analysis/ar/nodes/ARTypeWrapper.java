/*
 * Wraps an existing ARType and forwards nearly every query and change to it, so code holding the
 * wrapper reads and edits the wrapped type's name, control flow graph, declarations, scope, graph
 * edges, data ports and id. The wrapper is still built through the ARType constructor, which runs
 * before wrapped is assigned. That constructor asks createNewVarWithUniqueName for a variable, and
 * the override here returns null. Subclasses pass the instance to wrap through the constructor and
 * inherit all the forwarding.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisNode.Color;
import org.lorlerix.analysis.Transformer;

/**
 * Inherited methods such as getFullyQualifiedName and clearData are not overridden, but they still
 * act on the wrapped type because they go through the forwarded getName, getParent, getCfg,
 * getDeclarations and port getters.
 */
public abstract class ARTypeWrapper extends ARType {

    /**
     * Target of every forwarded call. It is assigned only in the constructor, so it is still null
     * while the ARType constructor runs.
     */
    private ARType wrapped;

    /**
     * The implicit super() runs first and, unless the concrete class name contains "LazyARFile",
     * gives the wrapper its own entry and exit nodes, while getEntry and getExit below return the
     * wrapped type's nodes instead.
     */
    public ARTypeWrapper(ARType wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Accepts a visitor.
     * @param visitor The visitor that operates on this node.
     * @param param Optional parameters.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R param) {
        //Just pass it on.
        return this.wrapped.accept(visitor, param);
    }

    @Override
    public ARTypeEntry getEntry() {
        // The entry node returned here was built for the wrapped type, so calling getType on it
        // yields the wrapped type, not this wrapper.
        return wrapped.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return wrapped.getExit();
    }

    @Override
    public void addCallSite(ARInvocation invocation, ARType type) {
        this.wrapped.addCallSite(invocation, type);
    }

    @Override
    public void initCfg() {
        // The wrapped type's own initialized flag stops its stub node and tail from being added
        // twice; the wrapper's cfg field is never touched.
        this.wrapped.initCfg();
    }

    @Override
    public List<Location> getLocations() {
        return this.wrapped.getLocations();
    }

    @Override
    public List<ARType> getDeclarations() {
        return this.wrapped.getDeclarations();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        return this.wrapped.getCfg();
    }

    @Override
    public void addLocation(Location location) {
        this.wrapped.addLocation(location);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public void setName(String name) {
        this.wrapped.setName(name);
    }

    @Override
    public ARType getAccessibleType(String name) {
        return this.wrapped.getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return this.wrapped.getAccessibleTypes(name);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        // Builds or returns the wrapped type's cached root; its cfg nodes get the wrapped entry as
        // their enclosing function entry.
        return this.wrapped.getAnalysisRoot();
    }

    @Override
    public Set<String> getScope() {
        return this.wrapped.getScope();
    }

    @Override
    public void addNameToScope(String name) {
        this.wrapped.addNameToScope(name);
    }

    @Override
    public String toString() {
        // Prints whatever the wrapped type prints, so in logs a wrapper cannot be told apart from
        // what it wraps.
        return this.wrapped.toString();
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return this.wrapped.getChildren();
    }


    @Override
    public Set<ARInvocation> getCallsites(ARType type) {
        return this.wrapped.getCallsites(type);
    }

    @Override
    public List<VariableName> getInData() {
        return this.wrapped.getInData();
    }

    @Override
    public void setInData(List<VariableName> inData) {
        this.wrapped.setInData(inData);
    }

    @Override
    public List<VariableName> getOutData() {
        return this.wrapped.getOutData();
    }

    @Override
    public void setOutData(List<VariableName> outData) {
        this.wrapped.setOutData(outData);
    }

    @Override
    public ARTypeEntry getEnclosingFunctionEntry() {
        return this.wrapped.getEnclosingFunctionEntry();
    }

    @Override
    protected void setEnclosingFunctionEntry(ARTypeEntry entry) {
        // This and connectDataEdges are protected, yet they can be called on wrapped because the
        // wrapper is in the same package.
        this.wrapped.setEnclosingFunctionEntry(entry);
    }

    @Override
    public ARType getParent() {
        return this.wrapped.getParent();
    }

    @Override
    public void setParent(ARType type) {
        this.wrapped.setParent(type);
    }

    @Override
    public Position getPosition() {
        return this.wrapped.getPosition();
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        return this.wrapped.getDirectSubtypes();
    }

    @Override
    public ARFile getARFile() {
        return this.wrapped.getARFile();
    }

    @Override
    public Collection<AbstractRepresentationNode> getDescendants() {
        return this.wrapped.getDescendants();
    }

    @Override
    public String toCode() {
        return this.wrapped.toCode();
    }

    @Override
    public Transformer getTransformer() {
        return this.wrapped.getTransformer();
    }

    @Override
    public void setTransformer(Transformer transformer) {
        this.wrapped.setTransformer(transformer);
    }

    @Override
    public Color getColor() {
        return this.wrapped.getColor();
    }

    @Override
    public void setColor(Color color) {
        this.wrapped.setColor(color);
    }

    @Override
    public Collection<AnalysisNode> getPredecessors() {
        return this.wrapped.getPredecessors();
    }

    @Override
    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.wrapped.setPredecessors(predecessors);
    }

    @Override
    public Collection<AnalysisNode> getSuccessors() {
        return this.wrapped.getSuccessors();
    }

    @Override
    public void setSuccessors(Collection<AnalysisNode> successors) {
        this.wrapped.setSuccessors(successors);
    }

    @Override
    public Set<ARType> getTargets() {
        return this.wrapped.getTargets();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        return this.wrapped.getNamesUsedInType();
    }

    @Override
    protected void connectDataEdges(AbstractRepresentationNode root) {
        this.wrapped.connectDataEdges(root);
    }

    @Override
    protected VariableName createNewVarWithUniqueName() {
        // Returning null makes the ARType constructor skip adding an out-data variable and leaves
        // the wrapper's scope without a random name.
        return null;
    }

    @Override
    public ArrayList<InDataPort> getInDataPorts() {
        return this.wrapped.getInDataPorts();
    }

    @Override
    public ArrayList<OutDataPort> getOutDataPorts() {
        return this.wrapped.getOutDataPorts();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> values) {
        this.wrapped.setOutDataPortsValues(values);
    }

    @Override
    public int getId() {
        // The id comes from the wrapped type, while the inherited equals and hashCode read the id
        // field of the object they run on.
        return this.wrapped.getId();
    }
}
