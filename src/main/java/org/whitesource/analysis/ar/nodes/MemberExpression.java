/*
 * Holds the object expression and the member name of an attribute access; the object is also
 * readable as a public final field.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * object.member
 */
public final class MemberExpression extends AbstractRepresentationNode {
    public final AbstractRepresentationNode object;
    private final String member;

    public MemberExpression(ARType parent, Position position, AbstractRepresentationNode object, String member) {
        super(parent, position);
        this.object = object;
        this.member = member;
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }
}
