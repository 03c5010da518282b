/*
 * A string constant that prints as its raw text, without quotes.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * A string constant (STR).
 */
public class StringLiteral extends Literal {

    private String value;

    private StringLiteral() {
    }

    public StringLiteral(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null value into "null" instead of throwing.
        return String.valueOf(value);
    }
}
