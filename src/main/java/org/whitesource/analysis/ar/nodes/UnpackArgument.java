/*
 * Wraps the expression whose collection is spread into a call's arguments.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * *expression or **expression in a call: yields the items of the collection.
 */
public final class UnpackArgument extends AbstractRepresentationNode {
    private final AbstractRepresentationNode expression;

    public UnpackArgument(ARType parent, Position position, AbstractRepresentationNode expression) {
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
