/*
 * Immutable outcome of a call graph attempt: whether the graph was built, whether an error
 * occurred, and the traces found, all stored as given.
 */
package unnamed;

import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Whether a call graph built, whether an attempt errored, and the traces found.
 */
public class CallGraphOutcome {
    public final boolean built;
    public final boolean errored;
    public final GlobalVulnerabilityAnalysisResult result;

    public CallGraphOutcome(boolean built, boolean errored, GlobalVulnerabilityAnalysisResult result) {
        this.built = built;
        this.errored = errored;
        this.result = result;
    }
}
