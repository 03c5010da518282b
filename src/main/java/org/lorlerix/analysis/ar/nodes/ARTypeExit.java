package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The end marker of a type's body. It collects the nodes that execution resumes at after any
 * caller.
 */
public class ARTypeExit {

    /**
     * All the nodes in the application that follow an invocation that can target this function.
     */
    Set<AbstractRepresentationNode> callerSuccessors;

    /**
     * This Node holds an ARType.
     */
    ARType type;

    /**
     * Set by ARType's constructor right after the matching entry is built.
     */
    ARTypeEntry entry;

    public ARTypeExit(ARType type) {
        this.callerSuccessors = new HashSet<>();
        this.type = type;
    }

    public ARType getType() {
        return type;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public void setEntry(ARTypeEntry entry) {
        this.entry = entry;
    }

    public Set<AbstractRepresentationNode> getCallerSuccessors() {
        return callerSuccessors;
    }

    /**
     * Adds a new caller successor.
     *
     * @param node The new caller successor.
     */
    public void addCallerSuccessor(AbstractRepresentationNode node) {
        this.callerSuccessors.add(node);
    }

}
