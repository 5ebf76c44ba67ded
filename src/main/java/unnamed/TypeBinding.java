package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * A mapping from a name (type name or field name) onto a set of types it can hold.
 */
public final class TypeBinding {
    final String       name;
    public final Set<ARType> types;

    /**
     * The set is stored by reference, so later changes to it are visible through this binding.
     */
    public TypeBinding(final String name, final Set<ARType> types) {
        this.name  = name;
        this.types = types;
    }
}
