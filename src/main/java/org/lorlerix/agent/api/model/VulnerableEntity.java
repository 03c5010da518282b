/*
 * A serializable element name with its line range, set once in the constructor and read only
 * through getters.
 */
package org.lorlerix.agent.api.model;

import java.io.Serializable;

/**
 * A vulnerable element of a library and its lines, -1 when unknown.
 */
public class VulnerableEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String element;
    private int startLine;
    private int endLine;

    /**
     * The given lines are stored as they come, with no check on their order or range.
     */
    public VulnerableEntity(String element, int startLine, int endLine) {
        this.element = element;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public String getElement() {
        return element;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
