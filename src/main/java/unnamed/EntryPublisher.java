package unnamed;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;

public final class EntryPublisher {

    private final Analyzer analyzer;
    private final TypeFlowContext context;

    public EntryPublisher(final String moduleName, final InvocationPredicate predicate) {
        this.analyzer = new TypeFlowAnalysis();
        context = new PythonAnalysis(moduleName, predicate);
    }

    public final void publishEntries(final Set<ARType> entries) {
        // Nothing is analysed when the first entry in iteration order has no entry method; other
        // types without one are left out.
        if (entries == null || entries.isEmpty() || entries.iterator().next().getEntry() == null)
            return;

        final Set<ARTypeEntry> entryMethods = entries.stream()
            .map(ARType::getEntry)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // One analysis run covers the entry methods of all given types, using a PythonAnalysis
        // context.
        analyzer.analyze(entryMethods, context);
    }
}
