/*
 * Checks that TraceBuilder, given a lookup from each node to its direct dependencies, returns the
 * shortest chain from start to target, or null when no chain exists or the shortest is longer than
 * reachabilityConfig.maxTraceLength.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TraceBuilderTest {

    @Test
    void findsTheShortestChainWithinTheConfiguredLength() {
        Map<String, Set<String>> dependencies = Map.of("A", Set.of("B", "C"), "B", Set.of("D"), "C", Set.of("B"), "D", Set.of("V"));
        TraceBuilder builder = new TraceBuilder(dependencies::get);

        // A-B-D-V is chosen over the longer A-C-B-D-V.
        assertEquals(List.of("A", "B", "D", "V"), builder.buildTrace("A", "V"));
        // V has no entry, so dependencies::get returns null for it and no chain back to A exists.
        assertNull(builder.buildTrace("V", "A"));

        builder.reachabilityConfig = new ReachabilityConfig();
        builder.reachabilityConfig.maxTraceLength = 3;
        // A limit of 3 rejects this four-node, three-edge chain.
        assertNull(builder.buildTrace("A", "V"));
    }
}
