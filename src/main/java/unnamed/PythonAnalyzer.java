/*
 * Drives the Python call-graph analysis. It gathers every .py file under the project and adds one
 * extra script from the python folder, then installs them as PythonContext.current. It parses the
 * entry file and publishes it through EntryPublisher with a filter built from the project's own
 * paths. Finally it parses every file again, which returns the parser's cached tree for files
 * already seen, and turns the call sites of each type into sorted, de-duplicated "caller ->
 * callee" lines. The context has to be set before any parse, because PythonParser resets its cache
 * on a new context and resolves imports against its files.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.BoundedMethod;

/**
 * Start of the Python analysis: builds the call graph of a project from its entry file by type flow.
 * Runs one folder below the root, so that ../python holds the syntax tree script.
 */
public final class PythonAnalyzer {
    private static final File PYTHON_DIR = new File(".." + File.separator + "python");

    private PythonAnalyzer() { }

    /**
     * Analyses projectDir's .py files from entryFile and returns one "caller -> callee" line per
     * call edge found, named file:Class.method (the file alone for module code and imports).
     */
    public static List<String> analyze(File projectDir, File entryFile) throws IOException, CallGraphException {
        Path root = projectDir.getCanonicalFile().toPath();
        List<File> files;
        // try-with-resources closes the directory handles that the walk holds open.
        try (Stream<Path> paths = Files.walk(root)) {
            // isRegularFile leaves out folders whose names end in ".py".
            files = paths.filter(p -> p.toString().endsWith(".py") && Files.isRegularFile(p))
                .map(Path::toFile).collect(Collectors.toList());
        }
        // The project's own paths are taken before the extra script is added, so the filter can
        // tell project files apart from it.
        Set<String> project = files.stream().map(File::getPath).collect(Collectors.toSet());
        files.add(new File(PYTHON_DIR, "whitesource_runtime.py").getCanonicalFile());
        PythonContext.current = new PythonContext(files);

        // Only a trailing ".py" is removed, e.g. "main.py" gives the module name "main".
        String module = entryFile.getName().replaceFirst("\\.py$", "");
        PythonParser parser = ParserFactory.forLanguage(Language.Python);
        ARFile entry = parser.parse(entryFile.getCanonicalPath(), module, PYTHON_DIR);
        // The first predicate accepts files whose path is in the project set; the second matches
        // only the entry's ARFile object.
        ReachabilityFilter filter = new ReachabilityFilter(f -> project.contains(f.getPath()), f -> f == entry);
        new EntryPublisher(module, filter).publishEntries(Set.of(entry));

        // A TreeSet sorts the edges and removes duplicate edges found at different call sites.
        Set<String> edges = new TreeSet<>();
        for (File file : files) {
            ARFile arFile = parser.parse(file.getPath(), module, PYTHON_DIR);
            // The file itself is added to its descendants, so calls made by module-level code also
            // become edges.
            List<ARType> callers = new ArrayList<>(arFile.getDescendants());
            callers.add(arFile);
            callers.forEach(caller -> caller.getCallSites().values().forEach(callees -> callees.forEach(
                callee -> edges.add(name(root, caller) + " -> " + name(root, callee)))));
        }
        return new ArrayList<>(edges);
    }

    private static String name(Path root, ARType type) {
        // A bound method is named by the method it invokes.
        if (type instanceof BoundedMethod) type = ((BoundedMethod) type).getInvoked();
        Path file = Path.of(type.getARFile().getPath());
        // Files under the root are named relative to it, e.g. root /p and /p/pkg/a.py give
        // "pkg/a.py"; files outside it, such as the extra script, go by their file name only.
        String fileName = (file.startsWith(root) ? root.relativize(file) : file.getFileName()).toString();
        if (type instanceof ARFile) return fileName;
        String name = type.getName();
        // Enclosing names are prefixed up to the file, e.g. method m of class C in pkg/a.py gives
        // "pkg/a.py:C.m".
        for (ARType t = type.getParent(); !(t instanceof ARFile); t = t.getParent()) name = t.getName() + "." + name;
        return fileName + ":" + name;
    }
}
