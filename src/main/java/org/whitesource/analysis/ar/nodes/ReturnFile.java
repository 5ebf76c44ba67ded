/*
 * Takes an ARFile as its parent, so it can only be built inside a module, and holds no expression
 * because the module itself is the value.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * The last statement of a module: the module yields itself.
 */
public final class ReturnFile extends AbstractRepresentationNode {

    public ReturnFile(ARFile file, Position position) {
        super(file, position);
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
