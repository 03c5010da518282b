package org.lorlerix.utils.eua;

/**
 * The languages of the reachability analysis.
 */
public enum ViaLanguage {
    /**
     * Reordering the constants changes their ordinals.
     */
    JAVA, PYTHON
}
