/*
 * Holds the returned expression as a child node, reached through getExpression and the Return
 * visitor overload.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * return expression (a bare return returns a None literal).
 */
public final class Return extends AbstractRepresentationNode {
    private final AbstractRepresentationNode expression;

    public Return(ARType parent, Position position, AbstractRepresentationNode expression) {
        super(parent, position);
        this.expression = expression;
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public AbstractRepresentationNode getExpression() {
        return expression;
    }
}
