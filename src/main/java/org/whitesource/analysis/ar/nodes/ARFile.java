/*
 * Represents a module file as a root type with no parent and its own ring, whose out-data variable
 * $file carries the module. Name lookup also includes the top-level types of files added through
 * expandAccessibleTypes.
 */
package org.whitesource.analysis.ar.nodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A module. Its one out-data variable holds the module itself once ReturnFile has run.
 */
public final class ARFile extends ARType {
    private final String path;
    private final List<ARFile> expanded = new ArrayList<>();

    public ARFile(File file) {
        super(null, new Position(file.getPath(), 0, 0), file.getName());
        path = file.getPath();
        ring();
        getOutData().add(new VariableName("$file"));
    }

    public String getPath() {
        return path;
    }

    /** Makes the types of file accessible here too (from file import *). */
    public void expandAccessibleTypes(ARFile file) {
        // Ignores the file itself and files already added, and keeps first-added order.
        if (file != this && !expanded.contains(file)) expanded.add(file);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        Set<ARType> types = super.getAccessibleTypes(name);
        // Adds to the fresh set that super returns; only each expanded file's own nested types are
        // used (nestedOf), so star imports are not followed transitively.
        expanded.forEach(file -> types.addAll(file.nestedOf(name)));
        return types;
    }

    private Set<ARType> nestedOf(String name) {
        return super.getAccessibleTypes(name);
    }
}
