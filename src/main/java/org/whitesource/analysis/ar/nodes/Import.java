/*
 * Records the path of the module an import refers to.
 */
package org.whitesource.analysis.ar.nodes;

/**
 * Runs a module and yields it. The path is null when the module is not a file of the project.
 */
public class Import extends ARInvocation {
    private final String importedFilepath;

    public Import(ARType parent, Position position, String importedFilepath) {
        super(parent, position);
        this.importedFilepath = importedFilepath;
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }
}
