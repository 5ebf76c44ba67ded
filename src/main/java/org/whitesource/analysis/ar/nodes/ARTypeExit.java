/*
 * Ends a type's ring and keeps the matching entry so it can find return targets.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;

/**
 * The last node of a type's ring.
 */
public final class ARTypeExit extends AbstractRepresentationNode {
    private final ARTypeEntry entry;

    ARTypeExit(ARType type, ARTypeEntry entry) {
        super(type, type.getPosition());
        this.entry = entry;
    }

    public ARType getType() {
        return getParent();
    }

    /** The successors of the type's callers: where flow goes on after the type returns. */
    public Set<AnalysisNode> getTargets() {
        // Computed on every call from the current callers, so it includes callers added later and
        // is empty when there are none; calls c1 and c2 with successors s1 and s2 give {s1, s2}.
        return entry.callers.stream().flatMap(caller -> caller.getSuccessors().stream()).collect(Collectors.toSet());
    }
}
