/*
 * Holds a referenced name and records it in its parent type's used names when built.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * A name; it counts as used in its parent type.
 */
public final class Identifier extends AbstractRepresentationNode {
    private final String name;

    public Identifier(ARType parent, Position position, String name) {
        super(parent, position);
        this.name = name;
        // A null parent throws NullPointerException; when the parent is a view, the name goes into
        // the shared set.
        parent.namesUsed.add(name);
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getName() {
        return name;
    }
}
