package org.lorlerix.analysis.ar.nodes;

/**
 * A floating-point constant (FLOAT).
 */
public class FloatLiteral extends Literal {

    /**
     * The constant as a double-precision value.
     */
    private double value;
}
