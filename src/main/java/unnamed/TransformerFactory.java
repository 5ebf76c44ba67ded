package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public class TransformerFactory {

    /**
     * Create a transformer that applies the update of <pre>node</pre> to a copy of the analysis state.
     * <pre>files</pre> will be used to resolve names that would have been otherwise unknown.
     */
    static Transformer<TypeAnalysisState> createTransformer(final AbstractRepresentationNode node, final Set<ARFile> files) {
        // The visitor runs once, here. The resulting consumer is then run on every application of
        // the transformer.
        final Consumer<TypeAnalysisState> update = (Consumer<TypeAnalysisState>) node.accept(new StateUpdateVisitor(files), null);
        return state -> {
            // The update is applied to state.clone() and that clone is returned. Writes to node
            // ports made by the update are not part of the state and persist across applications.
            TypeAnalysisState copy = state.clone();
            update.accept(copy);
            return copy;
        };
    }

}
