/*
 * Turns each representation node into a Consumer that updates a TypeAnalysisState: visit methods
 * do no work themselves but return lambdas, which TransformerFactory applies to a clone of the
 * state. Values move between nodes on port connections. An update reads the type sets on incoming
 * connections, then either writes sets to outgoing ports or records them as name mappings in the
 * state. Assignments and returns then empty their incoming connections. Nodes without a specific
 * visit method get a shared no-op, and the files set lets identifier lookups add types that any
 * file exposes under the same name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARVisitor;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.ImportAllReceiver;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.Return;
import org.whitesource.analysis.ar.nodes.ReturnFile;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.UnpackArgument;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

final class StateUpdateVisitor extends ARVisitor {
    /**
     * Shared no-op returned for node kinds with no effect on the state.
     */
    private final Consumer<TypeAnalysisState> emptyUpdate = state -> {};
    private final Set<ARFile>                 files;

    /**
     * Clears the data of all connections that enter the given node.
     */
    private static void clearInPorts(final AbstractRepresentationNode node) {
        // Each incoming connection gets a fresh empty set, so values this node has consumed are no
        // longer held on its inputs.
        node.getInDataPorts().forEach(inPort -> inPort.getConnection().setData(new HashSet<>()));
    }

    public StateUpdateVisitor(final Set<ARFile> files) {
        this.files = files;
    }

    /**
     * Finds the type whose scope already declares id, starting from the assignment's parent; if
     * none does, id is declared in the parent's scope and the parent is returned, so the first
     * assignment to a name makes it local.
     */
    private static ARType resolveScope(final Assignment ass, final String id) {
        final ARType mapped;
        if ((mapped = MappingResolver.findScope(ass.getParent(), id)) == null) {
            ass.getParent().addNameToScope(id);
            return ass.getParent();
        } else { return mapped; }
    }

    @Override
    public final Object visit(final AbstractRepresentationNode node, final Object data) {
        return emptyUpdate;
    }

    @Override
    public final Object visit(final UnpackArgument node, final Object data) {
        // The output is the union of the "items" mappings of each incoming value that is a
        // TypeWithId named WSCollection, the name under which collections keep their elements; any
        // other incoming value adds nothing.
        return (Consumer<TypeAnalysisState>) state -> {
            // collect the items of every unpacked `WSCollection`
            final Set<ARType> result = new HashSet<>();

            for (final InDataPort port : node.getInDataPorts()) {
                for (final ARType starred : port.getConnection().getData()) {
                    if (starred instanceof TypeWithId && starred.getName().equals("WSCollection")) {
                        final Set<ARType> items = state.getMapping(starred, "items");
                        result.addAll(items);
                    }
                }
            }

            // Output ports are set even when no collection was found, in which case they receive
            // an empty set.
            node.setOutDataPortsValues(result);
        };
    }

    /**
     * Python's `from X import *` feature.
     */
    @Override
    public final Object visit(final ImportAllReceiver node, final Object data) {
        // Expects exactly one incoming port holding at most one file; these checks run only when
        // Java assertions are enabled.
        return (Consumer<TypeAnalysisState>) state -> {
            assert node.getInDataPorts().size() == 1;
            final Set<ARType> importedFileSet = node.getInDataPorts().get(0).getConnection().getData();
            assert importedFileSet.size() <= 1;

            // An empty set means the imported module is not resolved yet, so nothing changes.
            if (importedFileSet.size() == 0) return;

            final ARType importedFile = importedFileSet.iterator().next();
            assert importedFile instanceof ARFile;

            final ARFile nodeFile = node.getARFile();
            // The importing file first gains the imported file's accessible types, then a copy of
            // each name mapping the imported file has in the state.
            nodeFile.expandAccessibleTypes((ARFile) importedFile);

            state.getMappings(importedFile).forEach(entry -> {
                state.addMapping(nodeFile, entry.name, entry.types);
            });
        };
    }

    @Override
    public final Object visit(final ReturnFile node, final Object data) {
        return (Consumer<TypeAnalysisState>) state -> {
            // The parent of this node must be the file; each of the file's out-data names is
            // mapped to a set holding just that file.
            final ARFile file = (ARFile) node.getParent();
            file.getOutData().forEach(outData -> {
                state.addMapping(file, outData.getName(), Collections.singleton(file));
            });
        };
    }

    @Override
    public final Object visit(final MemberExpression node, final Object o) {
        return (Consumer<TypeAnalysisState>) state -> {
            // Candidate objects are the union of the sets on all incoming connections.
            final Set<ARType> objects = node.getInDataPorts().stream()
                .map(port -> port.getConnection().getData())
                .reduce(FileSets.newSet(), FileSets::union);

            final String name = node.getMember();

            final Set<ARType> results = new HashSet<>();
            for (final ARType id : objects) {
                Set<ARType> result;
                // A state mapping for the member takes precedence; only when it is empty are the
                // object's accessible types of that name used. For objects {A, B}, where A maps
                // the member to {T} and B maps nothing but exposes a type U under it, the result
                // is {T, U}.
                if ((result = state.resolveMapping(id, name)).isEmpty()) {
                    result.addAll(id.getAccessibleTypes(name));
                }

                results.addAll(result);
            }

            // Every outgoing connection of every output port receives the same results set.
            node.getOutDataPorts().forEach(output -> output.getConnections().stream().forEach(connection -> {
                connection.setData(results);
            }));
        };
    }

    @Override
    public final Object visit(final Return node, final Object data) {
        // In-port i carries the types of return slot i, which are recorded under the parent's
        // out-data variable at index i; a return with no in-ports records nothing. For a two-value
        // return with out-data variables r0 and r1, r0 gets the first value's types and r1 the
        // second's.
        return (Consumer<TypeAnalysisState>) state -> {
            final ArrayList<InDataPort> inDataPorts = node.getInDataPorts();

            final List<?> parentOutData = node.getParent().getOutData();

            assert inDataPorts.size() == 0 || inDataPorts.size() == parentOutData.size();

            for (int i = 0; i < inDataPorts.size(); i++) {
                // the name to map to is the local variable that has the corresponding index of the current return slot
                final String outputName = ((VariableName) parentOutData.get(i)).getName();

                final Set<ARType> theTypes = inDataPorts.get(i).getConnection().getData();
                state.addMapping(node.getParent(), outputName, theTypes);
            }

            clearInPorts(node);
        };
    }

    @Override
    public final Object visit(final Literal node, final Object nodeScope) {
        // A literal's type set is the literal node itself.
        return (Consumer<TypeAnalysisState>) state -> node.setOutDataPortsValues(Collections.singleton(node));
    }

    @Override
    public final Object visit(final Identifier node, final Object data) {
        return (Consumer<TypeAnalysisState>) state -> {
            // Identifiers with no output ports have nowhere to send a result, so they are skipped.
            if (node.getOutDataPorts() != null && !node.getOutDataPorts().isEmpty()) {
                final ARType owner = node.getParent();

                Set<ARType> result;
                // When the state has no mapping for the name on the parent, the lookup climbs the
                // parent chain and takes the types accessible under the name at the first level
                // that has any.
                if ((result = state.resolveMapping(owner, node.getName())).isEmpty()) {

                    Set<ARType> inherited = null;
                    AbstractRepresentationNode parent = node;
                    // Starting from null forces at least one step; the loop ends at the first
                    // non-empty set or when no further parent exists.
                    while (inherited == null || inherited.isEmpty()) {
                        if (parent.getParent() == null) break;
                        inherited = parent.getParent().getAccessibleTypes(node.getName());
                        parent = parent.getParent();
                    }
                    if (!inherited.isEmpty()) {
                        result.addAll(inherited);
                    }
                }

                // File-level types are added even when a mapping was found, so the result can
                // combine both sources.
                for (final ARFile file : files) {
                    final Set<ARType> accessible;
                    if (!(accessible = file.getAccessibleTypes(node.getName())).isEmpty()) {
                        result.addAll(accessible);
                    }
                }

                node.setOutDataPortsValues(result);
            }
        };
    }

    @Override
    public final Object visit(final DefaultAssignment node, final Object data) {
        // Only a plain name is accepted as the target; any other target throws.
        return (Consumer<TypeAnalysisState>) state -> {
            final ARType owner = node.getParent();
            String name;

            if (node.getLhs() instanceof Identifier) {
                name = ((Identifier) node.getLhs()).getName();
            } else {
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }

            // the default value is only assigned when the name has no mapping yet
            if (state.getMapping(owner, name).isEmpty()) {
                ((Consumer<TypeAnalysisState>) _state -> {
                    ArrayList<InDataPort> inDataPorts = node.getInDataPorts();
                    // With two in-ports, the first carries the target's owner object and the
                    // second the value; with one, the value is on the first.
                    Set<ARType> outRhs = inDataPorts.get(0).getConnection().getData();

                    if (inDataPorts.size() == 2) {
                        outRhs = inDataPorts.get(1).getConnection().getData();
                    }
                    // A connection without data counts as an empty set.
                    if (outRhs == null) outRhs = new HashSet<>();

                    Set<ARType> rhs = outRhs;

                    // methods reached through a member expression become bound methods
                    if (node.getRhs() instanceof MemberExpression) {
                        final MemberExpression memberExpression = (MemberExpression) node.getRhs();
                        final AbstractRepresentationNode inner = memberExpression.getObject();
                        // Methods are left unbound only when the object is an identifier naming a
                        // type accessible from the parent. So for f = Foo.bar with Foo a type, bar
                        // stays an ARMethod, while for f = x.bar with x a variable each method
                        // becomes a BoundedMethod.
                        if (!(memberExpression.getObject() instanceof Identifier) || !(inner instanceof Identifier)
                                || node.getParent().getAccessibleType(((Identifier) inner).getName()) == null) {
                            Set<ARType> tmp = new HashSet<>();
                            outRhs.forEach(item -> {
                                if (item instanceof ARMethod) {
                                    // The bound method is paired with the method's own parent
                                    // type.
                                    tmp.add(new BoundedMethod((ARMethod) item, item.getParent()));
                                } else {
                                    tmp.add(item);
                                }
                            });
                            rhs = tmp;
                        }
                    }

                    if (node.getLhs() instanceof Identifier) {
                        final String id = ((Identifier) node.getLhs()).getName();
                        // The value is recorded in the scope that resolveScope picks, which may be
                        // an enclosing one.
                        _state.addMapping(resolveScope(node, id), id, rhs);
                    } else if (node.getLhs() instanceof MemberExpression) {
                        final Set<ARType> owners = node.getInDataPorts().get(0).getConnection().getData();
                        assert node.getInDataPorts().size() == 2;
                        final MemberExpression left = (MemberExpression) node.getLhs();

                        if (!owners.isEmpty()) {
                            for (final ARType memberOwner : owners) {
                                memberOwner.addNameToScope(left.getMember());

                                _state.addMapping(memberOwner, left.getMember(), rhs);
                            }
                        }
                    } else {
                        throw new RuntimeException("Assignment lhs is of unsupported type [" + node.getLhs().getClass() + "]");
                    }
                    clearInPorts(node);
                }).accept(state);
            }
        };
    }

    @Override
    public final Object visit(final Assignment node, final Object data) {
        // Same steps as a default assignment, but it overwrites without checking for an existing
        // mapping and also accepts member targets.
        return (Consumer<TypeAnalysisState>) state -> {
            final ArrayList<InDataPort> inDataPorts = node.getInDataPorts();
            Set<ARType> outRhs = inDataPorts.get(0).getConnection().getData();

            if (inDataPorts.size() == 2) {
                outRhs = inDataPorts.get(1).getConnection().getData();
            }
            if (outRhs == null) outRhs = new HashSet<>();

            Set<ARType> rhs = outRhs;

            // methods reached through a member expression become bound methods
            if (node.getRhs() instanceof MemberExpression) {
                final MemberExpression memberExpression = (MemberExpression) node.getRhs();
                final AbstractRepresentationNode inner = memberExpression.getObject();
                if (!(memberExpression.getObject() instanceof Identifier) || !(inner instanceof Identifier)
                        || node.getParent().getAccessibleType(((Identifier) inner).getName()) == null) {
                    Set<ARType> tmp = new HashSet<>();
                    outRhs.forEach(item -> {
                        if (item instanceof ARMethod) {
                            tmp.add(new BoundedMethod((ARMethod) item, item.getParent()));
                        } else {
                            tmp.add(item);
                        }
                    });
                    rhs = tmp;
                }
            }

            if (node.getLhs() instanceof Identifier) {
                final String id = ((Identifier) node.getLhs()).getName();
                state.addMapping(resolveScope(node, id), id, rhs);
            } else if (node.getLhs() instanceof MemberExpression) {
                // For a member target, in-port 0 holds the possible owner objects and in-port 1
                // the value.
                final Set<ARType> owners = node.getInDataPorts().get(0).getConnection().getData();
                assert node.getInDataPorts().size() == 2;
                final MemberExpression left = (MemberExpression) node.getLhs();

                if (!owners.isEmpty()) {
                    for (final ARType owner : owners) {
                        // The member is declared in each owner's scope before its mapping is
                        // added; with no owners, nothing is recorded.
                        owner.addNameToScope(left.getMember());

                        state.addMapping(owner, left.getMember(), rhs);
                    }
                }
            } else {
                // Targets other than names and member expressions are rejected.
                throw new RuntimeException("Assignment lhs is of unsupported type [" + node.getLhs().getClass() + "]");
            }
            clearInPorts(node);
        };
    }

    @Override
    public final Object visit(final ARClass node, final Object sScope) {
        return (Consumer<TypeAnalysisState>) state -> {
            // Each in-port carries the types of one base-class expression; each of them must be an
            // ARClass and is added to this class's superclasses.
            for (final InDataPort inDataPort : node.getInDataPorts()) {

                final Set<ARType> types = inDataPort.getConnection().getData();

                node.expandSuperclasses(types.stream().map(type -> { assert type instanceof ARClass; return (ARClass) type; }).collect(Collectors.toSet()));
            }
        };
    }
}
