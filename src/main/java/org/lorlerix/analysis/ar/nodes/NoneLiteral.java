package org.lorlerix.analysis.ar.nodes;

/**
 * The absent value (NONE).
 */
public class NoneLiteral extends Literal {
}
