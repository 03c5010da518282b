package org.lorlerix.analysis;

/**
 * The transfer function of one node: the state after the node from the state before it.
 */
@FunctionalInterface
public interface Transformer<S extends AnalysisState> {

    /**
     * The type parameter makes input and output the same kind of state.
     */
    S transform(S state);
}
