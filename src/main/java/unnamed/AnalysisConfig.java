/*
 * Settings a host hands to an analyser; currently only the reachability settings.
 */
package unnamed;

/**
 * What the host configures for an analyser.
 */
public class AnalysisConfig {
    public ReachabilityConfig reachabilityConfig = new ReachabilityConfig();
}
