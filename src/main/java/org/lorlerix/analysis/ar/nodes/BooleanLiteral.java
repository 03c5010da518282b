package org.lorlerix.analysis.ar.nodes;

/**
 * A boolean constant (BOOL).
 */
public class BooleanLiteral extends Literal {

    /**
     * The constant as read from the JSON: true or false.
     */
    private boolean value;
}
