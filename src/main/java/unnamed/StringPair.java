/*
 * Holds two strings compared by both fields, so it can serve as a map key or set member; null
 * fields are allowed and match only null.
 */
package unnamed;

import java.util.Objects;

public final class StringPair {
    private String key;
    private String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StringPair p = (StringPair) o;
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs always hash alike.
        return Objects.hash(key, value);
    }
}
