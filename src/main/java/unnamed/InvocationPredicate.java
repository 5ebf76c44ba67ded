/*
 * Decides whether an invocation is accepted, given the type analysis state, the calling type and
 * the invocation node.
 */
package unnamed;

import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public interface InvocationPredicate {

    boolean accepts(TypeAnalysisState state, ARType caller, ARInvocation node);
}
