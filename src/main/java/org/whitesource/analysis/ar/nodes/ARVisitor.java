/*
 * Provides one visit overload per concrete node kind, each routing to the abstract catch-all. Each
 * node's accept calls visitor.visit(this, data), and because overloads are chosen at compile time,
 * that call picks the overload for the node's own class. A visitor overrides only the kinds it
 * treats specially.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * One visit per node kind; each kind defaults to the visit of AbstractRepresentationNode.
 */
public abstract class ARVisitor {

    /**
     * Every kind a subclass does not override ends here, as do nodes that inherit accept without
     * overriding it, such as ARFile, ARMethod, Import and TypeWithId.
     */
    public abstract Object visit(AbstractRepresentationNode node, Object data);

    public Object visit(ARClass node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(Assignment node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    /**
     * The default for DefaultAssignment goes straight to the catch-all, not through
     * visit(Assignment).
     */
    public Object visit(DefaultAssignment node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(Identifier node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(ImportAllReceiver node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(Literal node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(MemberExpression node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(MethodInvocation node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(Return node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(ReturnFile node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }

    public Object visit(UnpackArgument node, Object data) {
        return visit((AbstractRepresentationNode) node, data);
    }
}
