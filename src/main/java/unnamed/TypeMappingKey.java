/*
 * Key that pairs a type with a name, using value equality and a hash over both fields so that
 * equal pairs match in hash-based collections. Both fields are public and mutable, so changing one
 * after the key is stored changes its hash.
 */
package unnamed;

import java.util.Objects;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Identifies a name within an {@link ARType}, e.g. field x in class B.
 */
public final class TypeMappingKey {
    public ARType type;
    public String      name;

    private TypeMappingKey(final ARType type, final String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final TypeMappingKey that = (TypeMappingKey) o;
        return Objects.equals(type, that.type) &&
               Objects.equals(name, that.name);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public final String toString() {
        // Renders the key as TypeMappingKey(type, 'name').
        return "TypeMappingKey(" + type + ", '" + name + '\'' + ')';
    }

    /**
     * The byte argument is ignored; it only sets this public overload apart from the private
     * two-argument constructor.
     */
    public TypeMappingKey(final ARType type, final String name, final byte unused) {
        this(type, name);
    }
}
