package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class. Its body (cfg) runs in the enclosing ring, in front of the class node; an instance is
 * represented by the class itself.
 */
public final class ARClass extends ARType {
    private final List<AbstractRepresentationNode> superClassExpressions = new ArrayList<>();
    private final List<AbstractRepresentationNode> cfg = new ArrayList<>();
    private final Set<ARClass> superclasses = new LinkedHashSet<>();
    private ARMethod constructor;

    public ARClass(ARType parent, Position position, String name) {
        super(parent, position, name);
        ring();
    }

    @Override
    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        return superClassExpressions;
    }

    public List<AbstractRepresentationNode> getCfg() {
        return cfg;
    }

    public Set<ARClass> getSuperclasses() {
        return superclasses;
    }

    public void expandSuperclasses(Set<ARClass> classes) {
        classes.stream().filter(c -> c != this).forEach(superclasses::add);
    }

    /** Its own __init__, or else an empty one taking self (so an instance is of this class). */
    public ARMethod getConstructor() {
        if (constructor == null) {
            constructor = super.getAccessibleTypes("__init__").stream().filter(ARMethod.class::isInstance)
                .map(ARMethod.class::cast).findFirst()
                .orElseGet(() -> new ARMethod(this, getPosition(), "__init__", Collections.singletonList("self"), null, null, true));
        }
        return constructor;
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        Set<ARType> types = super.getAccessibleTypes(name);
        superclasses.forEach(c -> types.addAll(c.getAccessibleTypes(name)));
        return types;
    }
}
