package org.lorlerix.analysis.ar.nodes;

/**
 * A bytes constant (BYTES), as its text.
 */
public class BytesLiteral extends Literal {

    /**
     * The bytes constant is kept as its source text, not as decoded bytes.
     */
    private String value;
}
