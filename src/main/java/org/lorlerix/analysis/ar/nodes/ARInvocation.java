package org.lorlerix.analysis.ar.nodes;

/**
 * A node that transfers control to other types: a method invocation or an import. The solver
 * records the types it reaches as call sites of the enclosing type.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {
}
