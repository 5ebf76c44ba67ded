/*
 * Keeps the source text as its name, gets no ring and is not added to its parent's nested types.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Any other expression. A literal's type is the literal itself.
 */
public final class Literal extends ARType {

    public Literal(ARType parent, Position position, String code) {
        super(parent, position, code);
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
