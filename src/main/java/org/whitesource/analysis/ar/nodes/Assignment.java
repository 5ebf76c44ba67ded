/*
 * Holds the two sides of an assignment as child nodes, which visitors reach through the getters.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * lhs = rhs, where lhs is an Identifier or a MemberExpression.
 */
public class Assignment extends AbstractRepresentationNode {
    private final AbstractRepresentationNode lhs;
    private final AbstractRepresentationNode rhs;

    public Assignment(ARType parent, Position position, AbstractRepresentationNode lhs, AbstractRepresentationNode rhs) {
        super(parent, position);
        this.lhs = lhs;
        this.rhs = rhs;
    }

    /**
     * Overridden so the visitor's Assignment overload is chosen; without it, the catch-all would
     * run.
     */
    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    public AbstractRepresentationNode getRhs() {
        return rhs;
    }
}
