/*
 * Supplies the Python-specific hooks of a type-flow analysis. Each node gets a transformer built
 * by TransformerFactory from StateUpdateVisitor, entry methods get an initial mapping for their
 * first output variable, files are parsed with the Python parser, argument binding is passed to
 * ArgumentBinder using the WSCollection type, and invocation acceptance is left to the given
 * predicate. Each call to transformerFor or mapArguments parses again all source files listed in
 * PythonContext.current.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public final class PythonAnalysis extends TypeFlowContext {
    private final String                 moduleName;
    private final InvocationPredicate    filter;
    private final TransformerFactory     transformers = new TransformerFactory();

    public PythonAnalysis(final String moduleName, final InvocationPredicate filter) {
        super();
        this.moduleName = moduleName;
        this.filter     = filter;
    }

    @Override
    public final Transformer transformerFor(final AnalysisNode node) {
        // The node must be an AbstractRepresentationNode; the parsed files let the visitor add
        // file-level types when it resolves identifiers.
        return transformers.createTransformer((AbstractRepresentationNode) node, pythonFiles());
    }

    @Override
    public final void addEntryMapping(final AnalysisState state, final ARMethod main) {
        final TypeAnalysisState typeState    = (TypeAnalysisState) state;
        // The first out-data entry of main must be a VariableName. It is mapped to the object being
        // built, which self holds (the subclass for an inherited __init__), else to main's parent.
        final VariableName      temporaryVar = (VariableName) main.getOutData().get(0);
        // A method without parameters has no self to resolve, so built is empty and the parent
        // type is used.
        final Set<ARType>       built = main.getParameters().isEmpty() ? Collections.emptySet()
            : typeState.resolveMapping(main, main.getParameters().get(0));
        typeState.addMapping(main, temporaryVar.getName(), built.isEmpty() ? Collections.singleton(main.getParent()) : built);
    }

    @Override
    public final AnalysisState initialState() {
        return TypeAnalysisState.empty();
    }

    @Override
    public final ARFile parseFile(final String path) throws CallGraphException {
        // Files are parsed with this analysis' module name, against a python directory one level
        // above the working directory.
        return ParserFactory.forLanguage(Language.Python)
                           .parse(path, moduleName, new File(".." + File.separator + "python" + File.separator));
    }

    @Override
    public final List<TypeMapping> mapArguments(final ARMethod method, final MethodInvocation invocation, final List<Set<ARType>> args) {
        // The stream runs over a set, so when several files make WSCollection accessible, which
        // one is found is not fixed; the result is null when no file does.
        final ARType owner = this.pythonFiles().stream()
            .map(file -> file.getAccessibleType("WSCollection"))
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);

        return new ArgumentBinder(owner).bindArguments(method, invocation, args);
    }

    @Override
    public final boolean acceptsInvocation(final TypeAnalysisState state, final ARType caller, final ARInvocation node) {
        return filter.accepts(state, caller, node);
    }

    private Set<ARFile> pythonFiles() {
        // Every listed source file is loaded by its absolute path; files that parse to equal
        // results collapse into one set element.
        return PythonContext.current.sourceFiles.stream()
            .map(f -> this.loadFile(f.getAbsolutePath()))
            .collect(Collectors.toSet());
    }

    private ARFile loadFile(final String path) {
        try {
            return this.parseFile(path);
        } catch (final CallGraphException t) {
            // parseFile declares a checked exception, which a stream lambda cannot throw, so it is
            // wrapped in an unchecked one.
            throw new RuntimeException("Shouldn't be reachable", t);
        }
    }
}
