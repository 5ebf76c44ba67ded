/*
 * Pairs a method with the object it was taken from; the view constructor makes it share the
 * method's scope and ring.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/**
 * A method taken from an object (f = obj.m); it is the invoked method bound to that object.
 */
public final class BoundedMethod extends ARMethod {
    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod method, ARType bounding) {
        super(method);
        // Binding an already bound method unwraps it first, so invoked is never itself a
        // BoundedMethod.
        this.invoked = method instanceof BoundedMethod ? ((BoundedMethod) method).invoked : method;
        this.bounding = bounding;
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    @Override
    public boolean equals(Object o) {
        // Two bindings are equal when they bind the same method, compared by identity, to equal
        // objects, so a set holds one binding per method and object pair.
        return o instanceof BoundedMethod && invoked == ((BoundedMethod) o).invoked
            && Objects.equals(bounding, ((BoundedMethod) o).bounding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(invoked, bounding);
    }
}
