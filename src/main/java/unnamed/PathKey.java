package unnamed;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Equality and hash use only the file name, so /x/a.js and /y/a.js are equal keys; sha1 takes no
 * part.
 */
public final class PathKey {

    String sha1;
    public Path path;

    public PathKey(Path path) {
        this.path = path;
    }

    /**
     * Null when no path is set.
     */
    public final String getFileName() {
        if (this.path == null) {
            return null;
        }

        return this.path.toFile().getName();
    }

    @Override
    public final String toString() {
        return this.getFileName();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PathKey)) {
            return false;
        }

        PathKey otherKey = (PathKey) obj;
        return this.getFileName().equals(otherKey.getFileName());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.getFileName());
    }
}
