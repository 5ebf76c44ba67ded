/*
 * Declares the language-specific hooks a type-flow analysis calls: a Transformer for each node's
 * effect on the state, a starting state, file parsing, binding of argument types to parameters,
 * and the choice of which invocations to follow. acceptsInvocation receives a state that already
 * holds the mappings mapArguments produced, so binding an invocation's arguments comes before
 * deciding whether to follow it. Parse failures reach the caller as CallGraphException, the only
 * checked exception in this contract.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * What an analysis needs from the language: node effects, files, argument binding and which calls
 * to follow.
 */
public abstract class TypeFlowContext {

    public abstract Transformer transformerFor(AnalysisNode node);

    /** Maps the result of a finished constructor to its class. */
    public abstract void addEntryMapping(AnalysisState state, ARMethod constructor);

    public abstract AnalysisState initialState();

    public abstract ARFile parseFile(String path) throws CallGraphException;

    /** Binds an invocation's argument types to the method's parameters. */
    public abstract List<TypeMapping> mapArguments(ARMethod method, MethodInvocation invocation, List<Set<ARType>> args);

    /** Whether the analysis follows node into callee, given the state with the argument mappings. */
    public abstract boolean acceptsInvocation(TypeAnalysisState state, ARType callee, ARInvocation node);
}
