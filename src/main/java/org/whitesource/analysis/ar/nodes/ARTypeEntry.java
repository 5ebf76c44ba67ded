/*
 * Starts a type's ring with the type as parent and collects the invocations that call the type;
 * ARTypeExit reads these callers to find where flow continues.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The first node of a type's ring; it knows the invocations that call the type.
 */
public final class ARTypeEntry extends AbstractRepresentationNode {
    /**
     * Package-private so ARTypeExit can read it; a caller added twice is kept once.
     */
    final Set<ARInvocation> callers = new LinkedHashSet<>();

    ARTypeEntry(ARType type) {
        super(type, type.getPosition());
    }

    public ARType getType() {
        return getParent();
    }

    public void addCaller(ARInvocation caller) {
        callers.add(caller);
    }
}
