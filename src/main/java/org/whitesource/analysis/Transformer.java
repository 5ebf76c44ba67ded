/*
 * Maps the state before a node to the state after it.
 */
package org.whitesource.analysis;

/**
 * The effect of one node on the analysis state.
 */
public interface Transformer<S extends AnalysisState> {

    S transform(S state);
}
