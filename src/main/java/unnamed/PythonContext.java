/*
 * A static slot for the running analysis's source files; PythonParser resets its cache when
 * current changes and resolves imports from sourceFiles.
 */
package unnamed;

import java.io.File;
import java.util.Collection;

/**
 * The source files of the Python analysis that runs now.
 */
public final class PythonContext {
    public static PythonContext current;

    public final Collection<File> sourceFiles;

    public PythonContext(Collection<File> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }
}
