/*
 * Pairs the context that drove an analysis with a mutable map from each analysed type to its exit
 * state, which is filled after construction.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The exit state of each analysed type.
 */
public final class TypeFlowResult {
    public final TypeFlowContext context;
    public final Map<ARType, AnalysisState> states = new HashMap<>();

    public TypeFlowResult(TypeFlowContext context) {
        this.context = context;
    }
}
