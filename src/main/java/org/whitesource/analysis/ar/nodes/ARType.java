/*
 * Holds what every type has: a name, a scope of declared names, nested types, the names it uses,
 * entry and exit nodes, the callees found per invocation, and a counter for fresh variable names.
 * Subclasses call ring() in their constructor to join the parent's nested list and get the cycle
 * entry -> exit -> entry. Views call share() instead, to reuse another type's structures. Lookup
 * starts from the nested types, and subclasses widen it.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A node that is also a type. It has a scope of declared names and nested types; files, classes
 * and methods also own the ring entry -> statements -> exit -> entry.
 */
public abstract class ARType extends AbstractRepresentationNode {
    private final String name;
    /**
     * Insertion-ordered: invocations stay in first-recorded order, each with its callees in the
     * order added and duplicates ignored.
     */
    private final Map<ARInvocation, Set<ARType>> callSites = new LinkedHashMap<>();
    /**
     * Package-private and not final, so share and TypeWithId can replace these with another type's
     * instances.
     */
    Set<String> scope = new LinkedHashSet<>();
    List<ARType> nested = new ArrayList<>();
    Set<String> namesUsed = new HashSet<>();
    ARTypeEntry entry;
    ARTypeExit exit;
    private int vars;

    protected ARType(ARType parent, Position position, String name) {
        super(parent, position);
        this.name = name;
    }

    /** Registers this type with its parent and gives it the ring entry <-> exit. */
    final void ring() {
        // A type with no parent, such as a file, is nested nowhere.
        if (getParent() != null) getParent().nested.add(this);
        entry = new ARTypeEntry(this);
        exit = new ARTypeExit(this, entry);
        // With no statements yet, entry and exit point at each other; these are immutable
        // singletons, so inserting statements means setting new collections.
        entry.setSuccessors(Collections.singleton(exit));
        exit.setPredecessors(Collections.singleton(entry));
        exit.setSuccessors(Collections.singleton(entry));
        entry.setPredecessors(Collections.singleton(exit));
    }

    /** Shares other's scope, nested types, used names and ring. */
    final void share(ARType other) {
        // Assigns references, so later additions through either type show in both.
        scope = other.scope;
        nested = other.nested;
        namesUsed = other.namesUsed;
        entry = other.entry;
        exit = other.exit;
    }

    public String getName() {
        return name;
    }

    public Set<String> getScope() {
        return scope;
    }

    public void addNameToScope(String name) {
        scope.add(name);
    }

    /** The nested types of that name, in a new set. */
    public Set<ARType> getAccessibleTypes(String name) {
        // Matches by exact name; the result is a fresh HashSet that callers may change, and its
        // iteration order is undefined.
        return nested.stream().filter(t -> name.equals(t.getName())).collect(Collectors.toCollection(HashSet::new));
    }

    public ARType getAccessibleType(String name) {
        Iterator<ARType> types = getAccessibleTypes(name).iterator();
        // When several types share the name, this returns whichever the HashSet yields first; it
        // returns null when none match.
        return types.hasNext() ? types.next() : null;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    public ARTypeEntry getAnalysisRoot() {
        return entry;
    }

    /** The nested types at all depths. */
    public List<ARType> getDescendants() {
        // Depth-first preorder, so each nested type comes right before its own descendants; for a
        // file holding class C with method m, the result is [C, m].
        List<ARType> all = new ArrayList<>();
        nested.forEach(t -> {
            all.add(t);
            all.addAll(t.getDescendants());
        });
        return all;
    }

    /** The identifier names in this type's own statements. */
    public Set<String> getNamesUsedInType() {
        return namesUsed;
    }

    public void addCallSite(ARInvocation invocation, ARType callee) {
        // computeIfAbsent creates the callee set on the first callee recorded for an invocation.
        callSites.computeIfAbsent(invocation, k -> new LinkedHashSet<>()).add(callee);
    }

    /** The callees found for each invocation of this type. */
    public Map<ARInvocation, Set<ARType>> getCallSites() {
        return callSites;
    }

    public VariableName createNewVarWithUniqueName() {
        // Gives $0, $1, ... per type, counting from 0, which cannot clash with $return or $file.
        return new VariableName("$" + vars++);
    }
}
