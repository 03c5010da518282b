/*
 * Holds the output of one analysis run in a single final field that callers read directly.
 */
package lorlerix.analysis.vulnerabilities;

import via.AnalysisOutput;

/**
 * What an analysis found.
 */
public class EuaResult {

    public final AnalysisOutput output;

    public EuaResult(AnalysisOutput output) {
        this.output = output;
    }
}
