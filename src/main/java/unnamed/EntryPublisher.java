package unnamed;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;

public final class EntryPublisher {

    private final Analyzer cache;
    private final TypeFlowContext source;

    public EntryPublisher(final String moduleName, final InvocationPredicate predicate) {
        this.cache = new TypeFlowAnalysis();
        source = new PythonAnalysis(moduleName, predicate);
    }

    public final void publishEntries(final Set<ARType> entries) {
        // Nothing is analysed when the first entry in iteration order has no entry method; other
        // types without one are left out.
        if (entries == null || entries.isEmpty() || entries.iterator().next().getEntry() == null)
            return;

        final Set<ARTypeEntry> oMethods = entries.stream()
            .map(ARType::getEntry)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // One analysis run covers the entry methods of all given types, using a PythonAnalysis
        // source.
        cache.analyze(oMethods, source);
    }
}
