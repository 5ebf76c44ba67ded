package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.TypeWithId;
import org.whitesource.analysis.ar.nodes.UnpackArgument;

/**
 * Binds an invocation's arguments to the parameters of the invoked method,
 * including its *args and **kwargs parameters.
 */
public final class ArgumentBinder {

    // type of the collections that receive the *args and **kwargs values
    private final ARType owner;

    /**
     * The owner's scope must declare "items" because every *args and **kwargs binding is made
     * under that name. The check keeps the name from being added twice.
     */
    ArgumentBinder(ARType owner) {
        this.owner = owner;
        if (!this.owner.getScope().contains("items")) {
            this.owner.addNameToScope("items");
        }
    }

    /**
     * Bind each argument to the method's parameters.<br>
     * Positional arguments come first in {@code argumentsTypeSets}, followed by the named arguments
     * in the order of {@link MethodInvocation#getNamedParameters()}. Positional arguments beyond the
     * method's parameters go to *args, unknown named arguments go to **kwargs.
     * @param argumentsTypeSets the possible types of each argument
     * @return the mappings from parameter names to the types they may hold
     */
    public final List<TypeMapping> bindArguments(final ARMethod method, final MethodInvocation invocation,
                                                 final List<Set<ARType>> argumentsTypeSets) {
        // When an argument is unpacked, positions and names no longer line up with parameters. The
        // types of all arguments are therefore merged and given to every parameter, to each named
        // argument, to *args and to **kwargs.
        if (hasUnpackArgument(invocation)) { // then one of the args is *args or **kwargs, in which case everything should be expanded into both params
            // Union of all argument sets. With no arguments this is a new empty set.
            final Set<ARType> mergedSet = argumentsTypeSets.stream().reduce(FileSets.newSet(), FileSets::union);
            final List<TypeMapping> mappings = method.getParameters().stream().map(parameter -> {
                return new TypeMapping(method, parameter, mergedSet);
            }).collect(Collectors.toList());


            final ArrayList<Set<ARType>> splatted = MappingResolver.listOf(mergedSet);
            mappings.addAll(bindVarargs(splatted, method, invocation));
            mappings.addAll(bindKwargs(Collections.nCopies(Math.max(1, invocation.getNamedParameters().size()), mergedSet),
                method, invocation));
            return mappings;
        }

        // items count by type, all sets actually
        final int positionalCount = Math.min(argumentsTypeSets.size() - invocation.getNamedParameters().size(), method.getParameters().size());
        // Counts every positional argument, including those beyond the method's parameters.
        final int argsCount = argumentsTypeSets.size() - invocation.getNamedParameters().size();

        // These are subList views over argumentsTypeSets, not copies.
        final List<Set<ARType>> positionalArgumentSets = argumentsTypeSets.subList(0, positionalCount);
        final List<Set<ARType>> additionalPositionalArgumentSets = argumentsTypeSets.subList(positionalCount, argsCount);
        final List<Set<ARType>> namedArgumentSets = argumentsTypeSets.subList(argsCount, argumentsTypeSets.size());

        final List<TypeMapping> mappings = new ArrayList<>();

        // The i-th positional argument binds to the i-th parameter. positionalCount never exceeds
        // the parameter count, so get(i) stays in range.
        for (int i = 0; i < positionalArgumentSets.size(); i++) {
            final Set<ARType> types = positionalArgumentSets.get(i);
            mappings.add(new TypeMapping(method, method.getParameters().get(i), types));
        }
        mappings.addAll(bindVarargs(additionalPositionalArgumentSets, method, invocation));
        mappings.addAll(bindKwargs(namedArgumentSets, method, invocation));
        return mappings;
    }

    private static boolean hasUnpackArgument(MethodInvocation invocation) {
        return invocation.getArguments().stream().anyMatch(arg -> arg instanceof UnpackArgument);
    }

    /**
     * Creates the mappings from the given argument sets to the given method's *args parameter.
     */
    private List<TypeMapping> bindVarargs(List<Set<ARType>> arguments, ARMethod method, MethodInvocation invocation) {
        final LinkedList<TypeMapping> mappings = new LinkedList<>();

        // Nothing is bound unless the method declares *args and there is at least one extra
        // argument. The collection id combines the call position with "varargs", so one call site
        // always yields the same collection, distinct from its kwargs one.
        if (!StringChecks.isEmpty(method.getVarargs()) && arguments.isEmpty() == false) {
            // collection object that holds the extra positional arguments
            final TypeWithId owner = new TypeWithId(this.owner, Objects.hash(invocation.getPosition().hashCode(), "varargs"));

            // add mapping from method's vararg parameter to arguments' owner
            mappings.add(new TypeMapping(method, method.getVarargs(), Collections.singleton(owner)));

            // add mappings from all of arguments' owner 'items' to each given set
            for (Set<ARType> argument : arguments) {
                // All extra arguments land under the one 'items' name, so their order within *args
                // is not kept.
                mappings.add(itemsBinding(owner, argument));
            }
        }

        return mappings;
    }

    /**
     * Creates the mappings from the given argument sets to the given method's named parameters
     * or its **kwargs parameter.
     */
    private List<TypeMapping> bindKwargs(List<Set<ARType>> arguments, ARMethod method, MethodInvocation invocation) {
        final LinkedList<TypeMapping> mappings = new LinkedList<>();
        final List<String> namedParameters = invocation.getNamedParameters();

        // collection object that holds the extra named arguments
        final TypeWithId owner = new TypeWithId(this.owner, Objects.hash(invocation.getPosition().hashCode(), "kwargs"));

        // The **kwargs parameter only gets a collection when some named argument is not a declared
        // parameter, or when an argument is unpacked. In the unpacked case every given set also
        // becomes an item.
        if (needsKwargs(method, invocation)) {
            mappings.add(new TypeMapping(method, method.getKwargs(), Collections.singleton(owner)));
            if (hasUnpackArgument(invocation)) {
                arguments.forEach(argument -> mappings.add(itemsBinding(owner, argument)));
            }
        }

        // Named arguments match by index: arguments.get(i) holds the types of
        // namedParameters.get(i). A name that is neither a parameter nor catchable by **kwargs
        // produces no mapping.
        for (int i = 0; i < namedParameters.size(); i++) {
            final String namedParamName = namedParameters.get(i);
            final Set<ARType> namedParameter = arguments.get(i);

            if (hasParameter(method, namedParamName)) {
                mappings.add(new TypeMapping(method, namedParamName, namedParameter));
            } else if (hasKwargs(method)) {
                mappings.add(itemsBinding(owner, namedParameter));
            }
        }

        return mappings;
    }

    private static TypeMapping itemsBinding(ARType owner, Set<ARType> binding) {
        return new TypeMapping(owner, "items", binding); // collections keep their elements under the name 'items'
    }

    private static boolean hasParameter(ARMethod method, String parameter) {
        return method.getParameters().contains(parameter);
    }

    private static boolean needsKwargs(ARMethod method, MethodInvocation invocation) {
        // True only if the method has **kwargs and either a named argument falls outside its
        // parameters or an argument is unpacked.
        return hasKwargs(method) && (!method.getParameters().containsAll(invocation.getNamedParameters()) || hasUnpackArgument(invocation));
    }

    private static boolean hasKwargs(ARMethod method) {
        return !StringChecks.isEmpty(method.getKwargs());
    }
}
