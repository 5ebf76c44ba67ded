package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * The exit state of each analysed type.
 */
public final class AnalysisResult2 {
    public final AnalysisContext2 context;
    public final Map<ARType, AnalysisState> states = new HashMap<>();

    public AnalysisResult2(AnalysisContext2 context) {
        this.context = context;
    }
}
