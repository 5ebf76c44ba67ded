/*
 * Breadth-first search over a dependency function supplied by the caller, so the first chain found
 * has the fewest classes. reachabilityConfig is package-visible and may be set after construction;
 * null means no length limit.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Finds the shortest chain of classes from one class to another over class dependencies.
 */
public class TraceBuilder {
    /**
     * Gives the direct dependencies of a class; null is treated as none.
     */
    private final Function<String, Set<String>> dependencies;
    ReachabilityConfig reachabilityConfig;

    public TraceBuilder(Function<String, Set<String>> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Breadth-first: [from, ..., to], or null when no chain within the configured length exists.
     */
    public List<String> buildTrace(String from, String to) {
        int maxLength = reachabilityConfig == null ? Integer.MAX_VALUE : reachabilityConfig.maxTraceLength;
        Map<String, String> previous = new HashMap<>();
        Map<String, Integer> length = new HashMap<>();
        Deque<String> pending = new ArrayDeque<>();
        // previous doubles as the visited set; from maps to null, which ends the walk back along
        // the chain.
        previous.put(from, null);
        // Lengths count classes, not steps, so from alone has length 1.
        length.put(from, 1);
        pending.add(from);
        while (!pending.isEmpty()) {
            String current = pending.poll();
            // When from equals to, the trace is just [from].
            if (current.equals(to)) {
                LinkedList<String> trace = new LinkedList<>();
                for (String step = to; step != null; step = previous.get(step)) {
                    trace.addFirst(step);
                }
                return trace;
            }
            Set<String> next = dependencies.apply(current);
            // A class already at maxLength isn't expanded: with maxTraceLength 2, from's direct
            // dependencies are reached but theirs aren't, so the longest trace is [from, x].
            if (next == null || length.get(current) >= maxLength) {
                continue;
            }
            for (String dependency : next) {
                // The first discovery of a class fixes its predecessor; since the search is
                // breadth-first, that is one of the shortest paths to it.
                if (!previous.containsKey(dependency)) {
                    previous.put(dependency, current);
                    length.put(dependency, length.get(current) + 1);
                    pending.add(dependency);
                }
            }
        }
        // null once every reachable class within the limit has been checked without meeting to.
        return null;
    }
}
