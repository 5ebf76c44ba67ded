/*
 * Defines the facts an analysis keeps per node, with copying and merging.
 */
package org.whitesource.analysis;

/**
 * The facts an analysis holds at a node.
 */
public interface AnalysisState {

    AnalysisState clone();

    /** Adds the facts of other to this state. */
    void join(AnalysisState other);
}
