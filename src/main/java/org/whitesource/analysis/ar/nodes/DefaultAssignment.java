/*
 * Marks an assignment as a parameter default and reuses Assignment's two sides.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A parameter's default value, assigned when the call gave the parameter nothing.
 */
public final class DefaultAssignment extends Assignment {

    public DefaultAssignment(ARType parent, Position position, AbstractRepresentationNode lhs, AbstractRepresentationNode rhs) {
        super(parent, position, lhs, rhs);
    }

    /**
     * Dispatches to the DefaultAssignment overload, so visitors can treat defaults apart from
     * plain assignments.
     */
    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
