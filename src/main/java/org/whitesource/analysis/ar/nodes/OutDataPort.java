/*
 * Wraps one out-data variable; getConnections returns it as a new one-element immutable list on
 * each call.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.Collections;
import java.util.List;

/**
 * The start of a data connection at its producer.
 */
public final class OutDataPort {
    private final VariableName connection;

    OutDataPort(VariableName connection) {
        this.connection = connection;
    }

    public List<VariableName> getConnections() {
        return Collections.singletonList(connection);
    }
}
