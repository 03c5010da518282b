package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The start marker of a type's body, paired with its ARTypeExit.
 */
public class ARTypeEntry {

    /**
     * Stores the function that holds this ENTRY Node.
     */
    ARType type;

    /**
     * Associated EXIT node of the function. The two nodes mark the beginning and the end of a
     * function.
     */
    ARTypeExit exit;

    /**
     * The invocations that can call/reach this function.
     */
    Set<ARInvocation> callers;

    public ARTypeEntry(ARType type, ARTypeExit exit) {
        this.type = type;
        this.exit = exit;
        this.callers = new HashSet<>();
    }

    public ARType getType() {
        return type;
    }

    public Set<ARInvocation> getCallers() {
        return callers;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    /**
     * Registers a new caller invocation that can target this function.
     *
     * @param callerInvocation The new caller invocation.
     */
    public void addCaller(ARInvocation callerInvocation) {
        this.callers.add(callerInvocation);
        /* The successors of each caller invocation are registered with this function's EXIT node. */
        callerInvocation.getSuccessors().forEach((e) -> this.exit.addCallerSuccessor((AbstractRepresentationNode) e));
    }

    @Override
    public String toString() {
        return "ARTypeEntry{" +
                "type=" + type +
                '}';
    }
}
