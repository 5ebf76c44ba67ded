/*
 * Contract for an analysis that starts from a set of type entries and returns type-flow results.
 */
package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARTypeEntry;

/**
 * Analyses the program from the given entries.
 */
public interface Analyzer {

    TypeFlowResult analyze(Set<ARTypeEntry> queries, TypeFlowContext ctx);
}
