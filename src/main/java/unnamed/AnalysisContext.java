/*
 * Mutable settings for one analysis, which the host fills in; the level defaults to rough
 * analysis.
 */
package unnamed;

/**
 * What the host sets for one analysis: where results go, whether progress is reported, and how deep
 * the analysis goes.
 */
public class AnalysisContext {
    public String outputDir;
    public boolean reporter;
    public AnalysisLevel analysisLevel = AnalysisLevel.RoughAnalysis;

    /**
     * Returns outputDir as set, or null when it was never set.
     */
    public String getOutputDirectory() {
        return outputDir;
    }
}
