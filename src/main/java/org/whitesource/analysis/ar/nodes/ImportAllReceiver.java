/*
 * Carries no state beyond parent and position; the visitor overload chosen by its accept decides
 * its effect.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Makes the names of the module its ImportAll yields accessible in its own file.
 */
public final class ImportAllReceiver extends AbstractRepresentationNode {

    public ImportAllReceiver(ARType parent, Position position) {
        super(parent, position);
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
}
