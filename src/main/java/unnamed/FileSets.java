/*
 * Small generic set factories backed by HashSet: each call builds and returns a fresh mutable set,
 * so a caller can change a result without changing any argument.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Mutable set helpers; every result is a new set.
 */
public final class FileSets {
    private FileSets() { }

    public static <T> Set<T> setOf(T element) {
        Set<T> set = new HashSet<>();
        set.add(element);
        return set;
    }

    public static <T> Set<T> newSet() {
        return new HashSet<>();
    }

    public static <T> Set<T> union(Set<T> a, Set<T> b) {
        // Elements of a come in first, then those of b; duplicates collapse by equals and
        // hashCode.
        Set<T> set = new HashSet<>(a);
        set.addAll(b);
        return set;
    }

    public static <T> Set<T> copyOf(Set<T> set) {
        return new HashSet<>(set);
    }

    public static <T> Set<T> toSet(Set<T> set) {
        return new HashSet<>(set);
    }
}
