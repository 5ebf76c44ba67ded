/*
 * Names a data connection and carries its current set of types. Equality and hash use only the
 * name, so two objects with the same name are interchangeable as keys even when their data differ.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * One data connection from a producer to its consumers; it carries the types last written to it.
 * Equal by name.
 */
public final class VariableName {
    private final String name;
    private Set<ARType> data = new HashSet<>();

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<ARType> getData() {
        return data;
    }

    public void setData(Set<ARType> data) {
        // Replaces the set by reference; no copy is made.
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableName && name.equals(((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
