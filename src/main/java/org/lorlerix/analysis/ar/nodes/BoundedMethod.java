package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

import org.lorlerix.analysis.AnalysisNode;

/**
 * A method bound to a receiver: a constructor bound to its class, or a method read from an
 * instance. It has the method's name, parameters and flags, and the method's graph, entry and exit.
 * Two bound methods of the same method and receiver are equal.
 */
public class BoundedMethod extends ARMethod {

    private final transient ARMethod invoked;
    private final transient ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        this.invoked = invoked;
        this.bounding = bounding;
        this.name = invoked.name;
        // The parameter list is shared with the invoked method, not copied, so a change through
        // either one shows in both.
        this.parameters = invoked.parameters;
        this.varargs = invoked.varargs;
        this.kwargs = invoked.kwargs;
        this.isStatic = invoked.isStatic;
        this.isClassMethod = invoked.isClassMethod;
        this.isInstanceMethod = invoked.isInstanceMethod;
        this.isConstructor = invoked.isConstructor;
        // With the parent taken from the invoked method, getARFile of a bound method finds the
        // file of the method.
        this.parent = invoked.getParent();
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    /**
     * The entry, exit and analysis root are the invoked method's, so every binding of one method
     * enters the same graph.
     */
    @Override
    public ARTypeEntry getEntry() {
        return invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return invoked.getAnalysisRoot();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only by invoked method and receiver, matching hashCode.
        return o instanceof BoundedMethod && invoked.equals(((BoundedMethod) o).invoked) && bounding.equals(((BoundedMethod) o).bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}
