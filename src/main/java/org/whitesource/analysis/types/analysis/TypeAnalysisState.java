/*
 * Keeps an analysis's facts as a map from a (type, name) key to the set of types that name may
 * hold. addMapping, removeMappings and join are the only mutators, and each resets the cached
 * hash. clone copies just the map, so a clone and its original hold the same set objects. This is
 * sound only as long as stored sets are replaced and never changed in place.
 */
package org.whitesource.analysis.types.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

import unnamed.FileSets;
import unnamed.MappingResolver;
import unnamed.TypeBinding;
import unnamed.TypeMappingKey;

/**
 * Maps (type, name) to the types the name may hold in that type. A stored set is never changed, so
 * clones share them; a name maps to no empty set.
 */
public final class TypeAnalysisState implements AnalysisState {
    private final Map<TypeMappingKey, Set<ARType>> mappings;
    /**
     * Because 0 also means "unknown", a map whose real hash is 0 is recomputed on every call; the
     * value returned stays correct.
     */
    private int hash; // 0: not computed since the last change

    private TypeAnalysisState(Map<TypeMappingKey, Set<ARType>> mappings) {
        this.mappings = mappings;
    }

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState(new HashMap<>());
    }

    private static TypeMappingKey key(ARType type, String name) {
        // Every key uses the same byte 0 in its third field, so keys differ only by type and name.
        return new TypeMappingKey(type, name, (byte) 0);
    }

    /** Adds types to those of (type, name). */
    public void addMapping(ARType type, String name, Set<ARType> types) {
        // Keeps the rule that no name maps to an empty set; adding nothing leaves the cached hash
        // untouched.
        if (types.isEmpty()) return;
        // The incoming set is copied before it is stored, so the caller's later changes do not
        // reach the state; for an existing key, the stored set and the copy are combined with
        // FileSets.union.
        mappings.merge(key(type, name), new HashSet<>(types), FileSets::union);
        hash = 0;
    }

    public Set<ARType> getMapping(ARType type, String name) {
        // Returns the stored set itself, not a copy, and the immutable empty set for an absent
        // key, so callers must not change the result.
        return mappings.getOrDefault(key(type, name), Collections.emptySet());
    }

    public List<TypeBinding> getMappings(ARType type) {
        List<TypeBinding> bindings = new ArrayList<>();
        mappings.forEach((key, types) -> {
            // Scans the whole map, so the cost grows with all mappings rather than just this
            // type's, and the order follows HashMap iteration.
            if (key.type.equals(type)) bindings.add(new TypeBinding(key.name, types));
        });
        return bindings;
    }

    /** The types of name where type sees it declared, or at type itself; a new set. */
    public Set<ARType> resolveMapping(ARType type, String name) {
        ARType scope = MappingResolver.findScope(type, name);
        // Falls back to type itself when findScope returns null; the copy lets the caller change
        // the result without touching the stored set.
        return new HashSet<>(getMapping(scope == null ? type : scope, name));
    }

    public void removeMappings(ARType type, String name, Set<ARType> types) {
        // Builds a new set instead of changing the stored one, which clones may share; {A, B}
        // minus {A} stores a new {B}, and minus {A, B} removes the key.
        Set<ARType> left = new HashSet<>(getMapping(type, name));
        left.removeAll(types);
        if (left.isEmpty()) mappings.remove(key(type, name));
        else mappings.put(key(type, name), left);
        hash = 0;
    }

    @Override
    public TypeAnalysisState clone() {
        // The copied map holds the same sets, and the cached hash stays valid because the contents
        // are equal.
        TypeAnalysisState copy = new TypeAnalysisState(new HashMap<>(mappings));
        copy.hash = hash;
        return copy;
    }

    /**
     * No set is copied: a key new to this state takes the other state's set object itself, an
     * existing key gets FileSets.union of both, and any other AnalysisState kind fails the cast
     * with ClassCastException.
     */
    @Override
    public void join(AnalysisState other) {
        ((TypeAnalysisState) other).mappings.forEach((key, types) -> mappings.merge(key, types, FileSets::union));
        hash = 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeAnalysisState && mappings.equals(((TypeAnalysisState) o).mappings);
    }

    @Override
    public int hashCode() {
        // Computed lazily after a change; this relies on every mutator setting hash to 0, and a
        // new mutator must do the same.
        if (hash == 0) hash = mappings.hashCode();
        return hash;
    }
}
