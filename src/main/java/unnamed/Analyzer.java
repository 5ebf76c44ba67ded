package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARTypeEntry;

/**
 * Analyses the program from the given entries.
 */
public interface Analyzer {

    AnalysisResult2 analyze(Set<ARTypeEntry> queries, AnalysisContext2 ctx);
}
