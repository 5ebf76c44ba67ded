/*
 * Wraps one in-data variable for a consumer; only the package can create one.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * The end of a data connection at its consumer.
 */
public final class InDataPort {
    private final VariableName connection;

    InDataPort(VariableName connection) {
        this.connection = connection;
    }

    public VariableName getConnection() {
        return connection;
    }
}
