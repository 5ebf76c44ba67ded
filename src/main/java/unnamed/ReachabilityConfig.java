package unnamed;

/**
 * Limits of the reachability traces.
 */
public class ReachabilityConfig {
    /** the most classes a trace may hold */
    public int maxTraceLength = Integer.MAX_VALUE;
}
