/*
 * Gives every graph node a sequential id and a global id-to-node lookup, and holds its predecessor
 * and successor links and its transformer.
 */
package org.whitesource.analysis;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A node of a control-flow graph. Each node gets a unique id and is registered under it in
 * idToNode.
 */
public class AnalysisNode {
    /**
     * Shared by all nodes of every subclass; the constructor adds an entry and nothing here
     * removes one.
     */
    public static final Map<Integer, AnalysisNode> idToNode = new HashMap<>();
    private static int nextId;

    private final int id;
    /**
     * Both start as the immutable empty set, and the setters replace the whole collection, so
     * adding to what a getter returns can throw UnsupportedOperationException.
     */
    private Collection<AnalysisNode> predecessors = Collections.emptySet();
    private Collection<AnalysisNode> successors = Collections.emptySet();
    private Transformer transformer;

    public AnalysisNode() {
        // Ids start at 0 and rise by one per node constructed.
        id = nextId++;
        idToNode.put(id, this);
    }

    public final int getId() {
        return id;
    }

    public final Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    public final void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.predecessors = predecessors;
    }

    public final Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    public final void setSuccessors(Collection<AnalysisNode> successors) {
        this.successors = successors;
    }

    public final Transformer getTransformer() {
        return transformer;
    }

    public final void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}
