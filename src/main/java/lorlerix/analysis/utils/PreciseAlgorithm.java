/*
 * Names a fixed set of analysis algorithms, each printing as its own label through toString rather
 * than its constant name.
 */
package lorlerix.analysis.utils;

public enum PreciseAlgorithm {

    WS_SOLVER("InterproceduralSolver"),
    RTA("RTA"),
    UNKNOWN("Unknown"),
    ZERO_ONE_CFA("ZeroOneCFA");

    private final String value;

    PreciseAlgorithm(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.value;
    }

}
