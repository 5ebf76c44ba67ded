/*
 * Holds a call's target expression, its argument nodes and the names of its named arguments, and
 * dispatches to the MethodInvocation visitor overload.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A call. Arguments are the positional ones, then the named ones in the order of
 * getNamedParameters.
 */
public final class MethodInvocation extends ARInvocation {
    private final AbstractRepresentationNode target;
    /**
     * For f(a, b, x=c), the arguments are [a, b, c] and the named parameters are [x], so the first
     * arguments.size() - namedParameters.size() arguments are positional.
     */
    private final List<AbstractRepresentationNode> arguments;
    private final List<String> namedParameters;

    public MethodInvocation(ARType parent, Position position, AbstractRepresentationNode target,
                            List<AbstractRepresentationNode> arguments, List<String> namedParameters) {
        super(parent, position);
        this.target = target;
        this.arguments = arguments;
        this.namedParameters = namedParameters;
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }

    public List<String> getNamedParameters() {
        return namedParameters;
    }
}
