/*
 * Marks a star import by its type alone and adds no state to Import.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * The import of from m import *; an ImportAllReceiver follows it.
 */
public final class ImportAll extends Import {

    public ImportAll(ARType parent, Position position, String importedFilepath) {
        super(parent, position, importedFilepath);
    }
}
