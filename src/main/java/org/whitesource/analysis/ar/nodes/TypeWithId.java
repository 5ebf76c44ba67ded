/*
 * Wraps a type with an id so that several instances of one type stay distinct. It shares the
 * wrapped type's scope and delegates name lookup to it.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;
import java.util.Set;

/**
 * One instance of a type (e.g. the collection made at one call site), told apart by its id.
 */
public final class TypeWithId extends ARType {
    private final ARType type;
    private final int id;

    public TypeWithId(ARType type, int id) {
        // ring() is not called, so the instance is not added to the parent's nested types and its
        // entry and exit stay null.
        super(type.getParent(), type.getPosition(), type.getName());
        this.type = type;
        this.id = id;
        scope = type.scope;
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        return type.getAccessibleTypes(name);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the wrapped types are equal and the ids match, so (list, 1) and (list, 2) are
        // distinct.
        return o instanceof TypeWithId && type.equals(((TypeWithId) o).type) && id == ((TypeWithId) o).id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
