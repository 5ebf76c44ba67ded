/*
 * A pair of final fields that works as a map or set key; equals and hashCode combine both fields
 * with null-aware Objects helpers, so (a, null) equals (a, null).
 */
package unnamed;

import java.util.Objects;

/**
 * A pair with value equality.
 */
public final class StateKey<A, B> {
    public final A first;
    public final B second;

    public StateKey(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof can't see type arguments, so pairs with different type parameters but equal
        // fields are equal.
        return o instanceof StateKey && Objects.equals(first, ((StateKey<?, ?>) o).first)
            && Objects.equals(second, ((StateKey<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
