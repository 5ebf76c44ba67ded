/*
 * Base of calls and imports, the nodes that ARTypeEntry records as callers and ARType maps to
 * callees.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A node that runs another type: a call or an import.
 */
public abstract class ARInvocation extends AbstractRepresentationNode {

    protected ARInvocation(ARType parent, Position position) {
        super(parent, position);
    }
}
