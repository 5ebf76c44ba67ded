/*
 * Decides whether an invocation inside a type counts as reachable. Imports are always accepted,
 * and so are types nested in a file with one fixed runtime name. A type whose file passes
 * reachableFilter is also accepted. Otherwise, the check walks outward through the enclosing
 * types, following their scope mappings through the type analysis state, until it finds a type
 * whose file passes entrypointFilter.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

final class ReachabilityFilter implements InvocationPredicate {
    private final Predicate<ARFile> reachableFilter;
    private final Predicate<ARFile> entrypointFilter;

    ReachabilityFilter(Predicate<ARFile> reachableFilter, Predicate<ARFile> entrypointFilter) {
        this.reachableFilter = reachableFilter;
        this.entrypointFilter = entrypointFilter;
    }

    @Override
    public final boolean accepts(TypeAnalysisState tas, ARType enclosingType, ARInvocation invocation) {
        // The parent check limits this shortcut to nested types; a top-level type in that file
        // takes the normal checks.
        if (enclosingType.getParent() != null && enclosingType.getARFile().getName().equals("whitesource_runtime.py")) {
            return true;
        }
        if (invocation instanceof Import) {
            return true;
        }
        ARFile enclosingFile = enclosingType.getARFile();
        if (reachableFilter.test(enclosingFile)) {
            return true;
        }

        // Checks each scope of the type, then of each enclosing type, stopping at the first
        // mapping that leads to an entry point.
        while (enclosingType != null) {
            Set<String> scopes = enclosingType.getScope();
            for (String scope : scopes) {
                Collection<ARType> mappings = tas.getMapping(enclosingType, scope);
                if (mappings.stream().anyMatch(mapping -> hasReachableType(tas, mapping, new HashSet<>()))) {
                    return true;
                }
            }

            enclosingType = enclosingType.getParent();
        }

        return false;
    }

    /**
     * A depth-first search over type bindings. visitedTypes stops cycles, but the starting type is
     * not added to it, so it can be entered once more through a binding.
     */
    private boolean hasReachableType(TypeAnalysisState tas, ARType type, HashSet<ARType> visitedTypes) {
        if (entrypointFilter.test(type.getARFile())) {
            return true;
        }

        Collection<TypeBinding> innerMappings = tas.getMappings(type);
        for (TypeBinding innerMapping : innerMappings) {
            for (ARType bindingType : innerMapping.types) {
                if (visitedTypes.contains(bindingType)) {
                    continue;
                }
                visitedTypes.add(bindingType);

                if (hasReachableType(tas, bindingType, visitedTypes)) {
                    return true;
                }
            }
        }

        return false;
    }
}
