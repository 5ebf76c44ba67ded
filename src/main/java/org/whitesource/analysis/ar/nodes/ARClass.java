/*
 * Represents a class: it keeps its superclass expressions, its body statements and its resolved
 * superclasses, and resolves names and the constructor through them. Lookup checks the class's own
 * nested types first, then its superclasses in insertion order. The constructor is found by
 * looking up "__init__" in the same way, so a base's constructor is inherited only after
 * expandSuperclasses has been called.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
    /**
     * LinkedHashSet keeps insertion order, which decides which base wins in lookup and which
     * base's constructor is inherited.
     */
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
        // Skips this class itself, so a class never becomes its own superclass; re-adding a class
        // keeps its first position.
        classes.stream().filter(c -> c != this).forEach(superclasses::add);
    }

    /**
     * Its own __init__, else the first base's that defines one (run for an instance of this class),
     * else an empty one taking self (so an instance is of this class). A base's empty one is not
     * inherited.
     */
    public ARMethod getConstructor() {
        // The filter drops a candidate that is its own class's synthesized constructor. The
        // synthesized one is created once and cached; its ring() adds it to nested, so later
        // lookups find it and skip it. Example: if only base B has a synthesized __init__,
        // subclass C finds B's, filters it out, and builds its own with C as parent.
        return getAccessibleTypes("__init__").stream()
            .filter(t -> t instanceof ARMethod && t != ((ARClass) t.getParent()).constructor)
            .map(ARMethod.class::cast).findFirst()
            .orElseGet(() -> constructor != null ? constructor
                : (constructor = new ARMethod(this, getPosition(), "__init__", Collections.singletonList("self"), null, null, true)));
    }

    /** Its own members of that name hide the superclasses'; else the first superclass that has one gives them. */
    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        Set<ARType> types = super.getAccessibleTypes(name);
        // The loop stops at the first base that yields a non-empty set, so bases are never merged,
        // and each base's lookup recurses into its own bases.
        for (Iterator<ARClass> bases = superclasses.iterator(); types.isEmpty() && bases.hasNext(); ) {
            types = bases.next().getAccessibleTypes(name);
        }
        return types;
    }
}
