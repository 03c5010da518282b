package org.lorlerix.analysis.ar.nodes;

/**
 * A variable that a type declares. JSON: {"variableId": {"name": ...}}.
 */
public class VariableDeclaration {

    /**
     * Only the identifier is kept; its name names the variable.
     */
    private Identifier variableId;

    public VariableDeclaration(Identifier variableId) {
        this.variableId = variableId;
    }

    public Identifier getVariableId() {
        return variableId;
    }
}
