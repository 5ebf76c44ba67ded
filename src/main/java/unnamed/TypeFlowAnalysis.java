/*
 * Runs a worklist fixpoint that infers which types reach each node of the analysed types,
 * following calls and imports into their targets. A state key pairs a node id with a context,
 * which is the state its enclosing type was entered with. visitedStates holds the state at each
 * such key, and exitStates holds each type's exit summary per context. Plain nodes apply their
 * transformer and queue changed successors. Invocations resolve their callees, map argument types
 * into a callee entry state, and then either queue the callee or reuse a stored exit summary. When
 * a successor stops changing, the type's summary is rebuilt, trimmed and, if new, sent back to
 * matching call sites.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.ARTypeExit;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.OutDataPort;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

public class TypeFlowAnalysis implements Analyzer {

    private final Consumer<String> logger;
    /**
     * Keyed by (node id, context), holding the joined state seen at that node. It is created once
     * per analyzer, so it carries over between analyze calls.
     */
    private Map<StateKey<Integer, AnalysisState>, AnalysisState> visitedStates;
    private TypeFlowContext context;
    /**
     * Exit summary per (type entry, context). A later call with the same entry context reuses it
     * instead of analysing the callee again.
     */
    private Map<StateKey<ARTypeEntry, AnalysisState>, AnalysisState> exitStates;
    /**
     * Queries are added at the back, and everything found later is pushed at the front, so new
     * work runs first, depth-first.
     */
    private LinkedList<StateKey<Integer, AnalysisState>> worklist;

    public TypeFlowAnalysis() {
        // The default logger discards messages such as failed import parses.
        this(s -> {
        });
    }

    private TypeFlowAnalysis(Consumer<String> logger) {
        this.logger = logger;
        visitedStates = new HashMap<>();
        exitStates = new HashMap<>();
    }

    @Override
    public final TypeFlowResult analyze(Set<ARTypeEntry> queries, TypeFlowContext ctx) {
        this.context = ctx;
        worklist = new LinkedList<>();

        AnalysisState initialState = ctx.initialState();
        queries.forEach(s -> {
            // Each query starts at its type's analysis root, with the initial state serving as
            // both the context and the node state.
            StateKey<Integer, AnalysisState> key = new StateKey<>(s.getType().getAnalysisRoot().getId(), initialState);
            worklist.add(key);
            visitedStates.put(key, initialState);
        });
        Set<ARType> visitedTypes = new HashSet<>();
        while (!worklist.isEmpty()) {
            StateKey<Integer, AnalysisState> state = worklist.poll();
            AbstractRepresentationNode node = nodeById(state.first);
            ARType parent = node.getParent();

            // Transformers are attached the first time a type is met. Class types get none from
            // this call.
            if (!visitedTypes.contains(parent)) {
                if (!ARClass.class.isInstance(parent)) {
                    prepareTransformers(parent.getEntry());
                }
                visitedTypes.add(parent);
            }
            AnalysisState analysisState = state.second;
            final AnalysisState initialNodeState = visitedStates.get(state);
            assert (initialNodeState != null);

            node = nodeById(state.first);
            if (node instanceof ARInvocation) {
                ARInvocation referenceStatement = (ARInvocation) node;
                // keyed by the invocation node itself, not by its id
                StateKey<ARInvocation, AnalysisState> invocationStateKey = new StateKey<>(referenceStatement, analysisState);
                // The node's state is joined with any state stored under the invocation key and
                // saved back under the id key. Callee contexts are then cloned from this merged
                // value.
                AnalysisState mergedState = initialNodeState.clone();
                mergedState.join(visitedStates.getOrDefault(invocationStateKey, context.initialState()));
                visitedStates.put(new StateKey<>(referenceStatement.getId(), analysisState), mergedState);
                TypeAnalysisState stateForCallees = (TypeAnalysisState) mergedState.clone();
                Set<ARType> arTypesToTransfer = resolveCallees(referenceStatement);
                // With no callee (no method or class among the target's types, or an import that
                // could not be parsed), each successor takes the merged state under the caller's
                // context and is queued without a change check.
                if (arTypesToTransfer.isEmpty()) {
                    referenceStatement.getSuccessors().forEach(sc->{
                        StateKey<Integer, AnalysisState> e = new StateKey<>(sc.getId(), analysisState);
                        visitedStates.put(e, stateForCallees);
                        worklist.push(e);
                    });
                    continue;
                }
                arTypesToTransfer.forEach(callee -> {
                    // Each callee gets its own copy, so mappings added for one callee stay out of
                    // another's state.
                    TypeAnalysisState calleeContext = stateForCallees.clone();
                    registerCall(referenceStatement, callee);
                    // A bound method is registered both as itself and as the function it wraps.
                    if (callee instanceof BoundedMethod) {
                        registerCall(referenceStatement, ((BoundedMethod) callee).getInvoked());
                    }
                    final StateKey<ARTypeEntry, AnalysisState> entryAnalysisStateKey = new StateKey<>(callee.getEntry(), calleeContext);
                    // A summary already exists for this callee under exactly this entry context.
                    // Its exit types go to the invocation's out ports and each successor is
                    // updated from it. The return moves on to the next callee without entering
                    // this one again.
                    if (exitStates.containsKey(entryAnalysisStateKey)) {
                        AnalysisState calleeState = exitStates.get(entryAnalysisStateKey).clone();
                        propagateExitTypes(callee.getExit(), referenceStatement, (TypeAnalysisState) calleeState.clone());
                        for (AnalysisNode successor : referenceStatement.getSuccessors()) {
                            StateKey<Integer, AnalysisState> callerState = new StateKey<>(referenceStatement.getId(), analysisState);
                            propagateToExitNode(calleeState, callee.getExit(), referenceStatement, callerState, (AbstractRepresentationNode) successor);
                        }
                        return;
                    }
                    StateKey<Integer, AnalysisState> key = new StateKey<>(callee.getAnalysisRoot().getId(), calleeContext);
                    TypeAnalysisState entryState = calleeContext.clone();
                    if (referenceStatement instanceof MethodInvocation) {
                        ARMethod method = (ARMethod) callee;
                        // the first port carries the invoked target
                        List<InDataPort> ports = new ArrayList<>(referenceStatement.getInDataPorts());
                        // Example: for a.f(x) the in ports are [target, a, x]. Dropping the target
                        // leaves [a, x], and if f is not an instance method the object is dropped
                        // too, leaving [x].
                        ports.remove(0);
                        if (referenceStatement instanceof MethodInvocation
                                && ((MethodInvocation) referenceStatement).getTarget() instanceof MemberExpression
                                && !method.isInstanceMethod()) {
                            ports.remove(0);
                        }
                        List<Set<ARType>> fromCurrent = ports
                                .stream()
                                .map(p -> p.getConnection().getData())
                                .collect(Collectors.toList());
                        if (method.isConstructor()) {
                            if (referenceStatement instanceof MethodInvocation
                                    && ((MethodInvocation) referenceStatement).getTarget() instanceof MemberExpression) {
                                fromCurrent.remove(0);
                            }
                            // A constructor's first argument slot holds the class being built: each
                            // called class it constructs (an inherited __init__ builds the subclass),
                            // else its own class. For a member target, the object's value it
                            // replaces is dropped first.
                            Set<ARType> built = referenceStatement.getInDataPorts().get(0).getConnection().getData().stream()
                                    .filter(t -> t instanceof ARClass && ((ARClass) t).getConstructor() == method)
                                    .collect(Collectors.toSet());
                            fromCurrent.add(0, built.isEmpty() ? Collections.singleton(method.getParent()) : built);
                        }
                        // that is the receiver's types: the object port for a member target, the
                        // binding of a bound method, or the class a constructor belongs to. It is
                        // put in front only for a BoundedMethod callee, and only when it is
                        // non-empty.
                        if (referenceStatement instanceof MethodInvocation) {
                            MethodInvocation invocation = (MethodInvocation) referenceStatement;
                            Set<ARType> that = null;
                            if (invocation.getTarget() instanceof MemberExpression) {
                                that = invocation.getInDataPorts().get(1).getConnection().getData();
                            } else if (method instanceof BoundedMethod)
                                that = Collections.singleton(((BoundedMethod) method).getBounding());
                            else if (method.isConstructor()) {
                                that = Collections.singleton(method.getParent());
                            }
                            if (callee instanceof BoundedMethod && that != null && that.size() > 0)
                                fromCurrent.add(0, that);
                        }
                        // mapArguments turns the positional type sets into name bindings on the
                        // callee, and these seed its entry state.
                        context.mapArguments(method, (MethodInvocation) referenceStatement, fromCurrent)
                                .forEach(mapping -> entryState.addMapping(mapping.type, mapping.name, mapping.types));
                    }
                    // The callee root is queued only when its entry state in this context is new
                    // or differs from the stored one.
                    if (context.acceptsInvocation(entryState, callee, referenceStatement)) {
                        if (!visitedStates.containsKey(key) || !visitedStates.get(key).equals(entryState)) {
                            visitedStates.put(key, entryState);
                            worklist.push(key);
                        } else {
                            // The callee is already being analysed in this context (a recursive
                            // call, a module in the middle of its import): the caller goes on with
                            // what is known so far, and the callee's exit answers it again.
                            propagateToSuccessors(analysisState, referenceStatement, calleeContext, referenceStatement.getSuccessors());
                        }
                    } else {
                        // When acceptsInvocation refuses the call, the callee is skipped and the
                        // successors continue with the argument state in the caller's context.
                        referenceStatement.getSuccessors().forEach(sc->{
                            final StateKey<Integer, AnalysisState> back = new StateKey<>(sc.getId(), analysisState);
                            worklist.push(back);
                            visitedStates.put(back, calleeContext);
                        });
                    }

                });
            } else {
                // For plain nodes the transformer maps the stored state to the state after the
                // node, so prepareTransformers must already have set it.
                Transformer transformer = node.getTransformer();
                assert transformer != null;
                AnalysisState nextState = transformer.transform(initialNodeState);
                Collection<AnalysisNode> nodes = node.getSuccessors();
                propagateToSuccessors(analysisState, node, nextState, nodes);
            }
        }

        TypeFlowResult analysisResult = new TypeFlowResult(context);
        // Contexts are collapsed here: the exit states of one type, over every context, are joined
        // into a single result entry. Each stored exit state is modified in place by the join.
        exitStates.keySet().forEach(key -> {
            AnalysisState state = exitStates.get(key);
            ARType t = key.first.getType();
            state.join(!analysisResult.states.containsKey(t) ? analysisResult.context.initialState() : analysisResult.states.get(t));
            analysisResult.states.put(t, state);
        });
        return analysisResult;
    }

    private static AbstractRepresentationNode nodeById(Integer id) {
        return (AbstractRepresentationNode) AnalysisNode.idToNode.get(id);
    }

    /**
     * Writes the callee's result types onto the invocation's out ports. For each out-data name of
     * the exited type, the types it resolves to are removed from the exit state and set as the
     * data of every out connection.
     */
    private static void propagateExitTypes(ARTypeExit exit, AbstractRepresentationNode referenceStatement, TypeAnalysisState exitState) {
        List<VariableName> outdata = exit.getType().getOutData();
        ArrayList<OutDataPort> ports = referenceStatement.getOutDataPorts();
        for (int index = 0; index < outdata.size(); index++) {
            VariableName variableName = outdata.get(index);
            Set<ARType> mapping = FileSets.toSet(exitState.resolveMapping(exit.getType(), variableName.getName()));
            exitState.removeMappings(exit.getType(), variableName.getName(), mapping);
            if (!ports.isEmpty()) {
                Position position = referenceStatement.getPosition();
                mapping.stream().
                        filter(t -> {
                            // The first type named WSCollection that has no id yet is replaced by
                            // a TypeWithId tagged with the hash of the invocation's position.
                            if (t.getName().equals("WSCollection") && !TypeWithId.class.isInstance(t))
                                return true;
                            return false;
                        }).findFirst().ifPresent(im -> {
                    mapping.remove(im);
                    mapping.add(new TypeWithId(im, position.hashCode()));
                });

                ports.stream().forEach(p -> {
                    p.getConnections().stream().forEach(c -> {
                        c.setData(mapping);
                    });
                });
            }
        }
    }

    private static void registerCall(ARInvocation invocation, ARType callee) {
        // The link goes both ways: the callee entry learns its caller, and the caller's enclosing
        // type records the call site.
        callee.getEntry().addCaller(invocation);
        invocation.getParent().addCallSite(invocation, callee);
    }

    private static ARMethod methodOf(ARType t) {
        // A class is called through its constructor. Other types map to null, and resolveCallees
        // drops those.
        if (ARMethod.class.isInstance(t)) return (ARMethod) t;
        if (ARClass.class.isInstance(t)) return ((ARClass) t).getConstructor();
        return null;
    }

    /**
     * Walks the type's nodes from the analysis root, always along the first successor, until it is
     * back at the root. It relies on that chain closing; a node with no successor makes next()
     * throw.
     */
    private void prepareTransformers(ARTypeEntry entry) {
        AnalysisNode node = entry.getType().getAnalysisRoot();
        node.setTransformer(context.transformerFor(node));
        node = node.getSuccessors().iterator().next();
        final AnalysisNode root = entry.getType().getAnalysisRoot();
        while (node != root) {
            node.setTransformer(context.transformerFor(node));
            node = node.getSuccessors().iterator().next();
        }
    }

    /**
     * For each child, the new state is joined with whatever the child already holds in this
     * context before being compared and stored.
     */
    private void propagateToSuccessors(AnalysisState analysisState, AbstractRepresentationNode node, AnalysisState nextState, Collection<AnalysisNode> nodes) {
        for (AnalysisNode child : nodes) {
            AnalysisState childState = nextState.clone();
            StateKey<Integer, AnalysisState> childKey = new StateKey<>(child.getId(), analysisState);
            childState.join(visitedStates.getOrDefault(childKey, context.initialState()));

            // An unchanged state at the child means this type is stable for the context. Its exit
            // state is then built (with what reached its exit in this context), trimmed, recorded
            // and, when it is new, sent to callers.
            final boolean isStateSame = visitedStates.containsKey(childKey) && visitedStates.get(childKey).equals(childState);
            if (isStateSame) {
                ARType type = node.getParent();
                ARTypeEntry entry = type.getEntry();
                // A constructor that has settled also gives its entry mapping to the context.
                if (entry.getType() instanceof ARMethod && ((ARMethod) entry.getType()).isConstructor()) {
                    context.addEntryMapping(childState, (ARMethod) entry.getType());
                }
                TypeAnalysisState exitState = ((TypeAnalysisState) childState).clone();
                // The exit node's own state in this context is joined in before trimming.
                exitState.join(visitedStates.getOrDefault(new StateKey<>(type.getExit().getId(), analysisState), context.initialState()));
                if (type instanceof ARMethod) {
                    ARMethod method = (ARMethod) type;
                    // A parameter is removed from the summary when no descendant reads it through
                    // a name that resolves to this method.
                    for (String i : method.getParameters()) {
                        if (!isNameUsed(method, i))
                            exitState.removeMappings(method, i, exitState.resolveMapping(method, i));
                    }
                }
                if (null != type && !ARFile.class.isInstance(type)) {
                    // Scope names that are neither outputs of the type nor read by a descendant
                    // are removed too. Files keep their whole scope.
                    type.getScope().stream().
                            filter(n -> {
                                if (type.getOutData().contains(new VariableName(n)))
                                    return false;
                                return true;
                            }).
                            filter(n -> !isNameUsed(type, n)).forEach(n -> {
                        exitState.removeMappings(type, n, exitState.resolveMapping(type, n));
                    });
                }
                ARTypeExit arTypeExit = type.getExit();
                StateKey<ARTypeEntry, AnalysisState> exitKey = new StateKey<>(entry, analysisState);
                // put returns the previous summary. If it is equal, callers already have this
                // result, so nothing is sent; the child is unchanged anyway, so skipping the
                // re-queue loses nothing.
                if (exitState.equals(exitStates.put(exitKey, exitState))) {
                    continue;
                }
                // Call sites are the predecessors of the exit's target nodes.
                Set<AbstractRepresentationNode> predecessor = arTypeExit.getTargets().stream().
                        flatMap(en -> en.getPredecessors().stream()).
                        map(en -> (AbstractRepresentationNode) en).collect(Collectors.toSet());

                // The keys are copied because the propagation below adds entries to visitedStates
                // while they are being scanned. A caller key matches when its stored state equals
                // this context, which is the state the caller passed to the callee.
                final Set<StateKey<Integer, AnalysisState>> keys = new HashSet<>(visitedStates.keySet());
                for (AbstractRepresentationNode en : predecessor) {
                    for (StateKey<Integer, AnalysisState> current : keys) {
                        if (current.first.equals(en.getId()) && visitedStates.get(current).equals(analysisState)) {
                            en.getSuccessors().forEach(suc -> {
                                propagateToExitNode(exitState, arTypeExit, en, current, (AbstractRepresentationNode) suc);
                            });
                        }
                    }
                }
            }
            // Only a new or changed child state is stored and pushed. An equal one ends
            // propagation along this edge.
            boolean changed = !visitedStates.containsKey(childKey) || !visitedStates.get(childKey).equals(childState);
            if (changed) {
                visitedStates.put(childKey, childState);
                worklist.push(childKey);
            }
        }
    }

    /**
     * The callee's exit state is joined into the successor's state under the caller's context; the
     * successor is queued if that changed it, else the caller is stable there.
     */
    private void propagateToExitNode(AnalysisState calleeState, ARTypeExit callee, AbstractRepresentationNode referenceStatement, StateKey<Integer, AnalysisState> initialCallerState, AbstractRepresentationNode successor) {
        AnalysisState analysisState = calleeState.clone();
        StateKey<Integer, AnalysisState> sc = new StateKey<>(successor.getId(), initialCallerState.second);
        analysisState.join(visitedStates.getOrDefault(sc, context.initialState()));
        // The invocation's out ports are filled before the successor is handled. Passing
        // referenceStatement as the node means a settled successor closes the caller's own type.
        propagateExitTypes(callee, referenceStatement, (TypeAnalysisState) analysisState);
        propagateToSuccessors(initialCallerState.second, referenceStatement, analysisState, Collections.singleton(successor));
    }

    /**
     * True when some descendant type reads name and MappingResolver resolves that read to this
     * type itself; a read that resolves to another type does not count.
     */
    private static boolean isNameUsed(ARType type, String name) {
        for (ARType t : type.getDescendants()) {
            for (String n : t.getNamesUsedInType()) {
                if (name.equals(n) && type.equals(MappingResolver.resolve(t, n))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A method invocation's callees are the types on its first in port, the called value, and an
     * import's callee is the parsed file. A parse failure is logged and a call-graph failure is
     * not; both give no callee. Any other invocation kind throws.
     */
    private Set<ARType> resolveCallees(ARInvocation referenceStatement) {
        if (referenceStatement instanceof MethodInvocation) {
            return referenceStatement.getInDataPorts().get(0).getConnection().getData().stream().
                    map(TypeFlowAnalysis::methodOf).
                    filter(Objects::nonNull).
                    collect(Collectors.toSet());
        } else if (referenceStatement instanceof Import) {
            try {
                ARFile arFile = context.parseFile(((Import) referenceStatement).getImportedFilepath());
                return Collections.singleton(arFile);
            } catch (CallGraphException e) {
                return Collections.emptySet();
            } catch (ParseFailure s) {
                logger.accept("Can't parse import node " + referenceStatement.toCode());
                return Collections.emptySet();
            }
        }
        throw new UnsupportedOperationException();
    }

}
