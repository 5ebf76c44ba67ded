/*
 * Represents a function. The main constructor fills its scope with the parameter names, then the
 * *args and **kwargs names when present, and adds the $return out-data variable. The copy
 * constructor builds a view that shares the original's state instead of getting a ring of its own.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.List;

/**
 * A function or method. Its parameters are in its scope; its one out-data variable is the
 * return value.
 */
public class ARMethod extends ARType {
    private final List<String> parameters;
    private final String varargs;
    private final String kwargs;
    private final boolean instanceMethod;

    public ARMethod(ARType parent, Position position, String name, List<String> parameters, String varargs,
                    String kwargs, boolean instanceMethod) {
        super(parent, position, name);
        this.parameters = parameters;
        this.varargs = varargs;
        this.kwargs = kwargs;
        this.instanceMethod = instanceMethod;
        ring();
        // A null parameter list throws NullPointerException here.
        scope.addAll(parameters);
        if (varargs != null) scope.add(varargs);
        if (kwargs != null) scope.add(kwargs);
        getOutData().add(new VariableName("$return"));
    }

    /** A view of method that shares its scope, ring and parameters. */
    ARMethod(ARMethod method) {
        // This super call does not run ring(), so the view is not added to the parent's nested
        // list. share then points its scope, nested types, used names and ring at the original's,
        // but its out-data list is its own and starts empty, without $return.
        super(method.getParent(), method.getPosition(), method.getName());
        parameters = method.parameters;
        varargs = method.varargs;
        kwargs = method.kwargs;
        instanceMethod = method.instanceMethod;
        share(method);
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    /** Defined in a class and not a @staticmethod: its first parameter receives the object. */
    public boolean isInstanceMethod() {
        return instanceMethod;
    }

    public boolean isConstructor() {
        // True only for an __init__ directly inside a class; a module-level function named
        // __init__ is not a constructor.
        return getName().equals("__init__") && getParent() instanceof ARClass;
    }
}
