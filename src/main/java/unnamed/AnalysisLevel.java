/*
 * Depth of an analysis; each level carries a number that grows with depth.
 */
package unnamed;

public enum AnalysisLevel {
    RoughAnalysis(1), DeepAnalysis(2);

    public final int level;

    AnalysisLevel(int level) {
        this.level = level;
    }
}
