/*
 * Identifies a file, line and column, with value equality so that positions can serve as map and
 * set keys.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Objects;

/**
 * A place in a source file.
 */
public final class Position {
    private final String file;
    private final int line;
    private final int column;

    public Position(String file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Position)) return false;
        Position that = (Position) o;
        // file is compared with Objects.equals, so two positions with null files and the same line
        // and column are equal.
        return line == that.line && column == that.column && Objects.equals(file, that.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, line, column);
    }

    @Override
    public String toString() {
        return file + ":" + line + ":" + column;
    }
}
