package org.lorlerix.analysis.ar.nodes;

/**
 * An integer constant (INT).
 */
public class LongLiteral extends Literal {

    /**
     * The INT constant as a 64-bit long.
     */
    private long value;
}
