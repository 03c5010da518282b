package org.lorlerix.analysis;

/**
 * A state of an analysis at one node. States are values: two with the same content are equal, and
 * a state is cloned before it is changed.
 */
public interface AnalysisState {

    /**
     * Gives a separate state, so joining into the copy leaves this one as it was.
     */
    AnalysisState clone();

    /**
     * Joins the other state into this one, in place.
     */
    void join(AnalysisState other);
}
