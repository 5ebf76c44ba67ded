/*
 * Static helpers for the analysis: creating the output folder, a one-element list, and name lookup
 * over the type tree.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARType;

public final class MappingResolver {
    private MappingResolver() { }

    /**
     * Creates the folder that the analysis writes into.
     */
    public static void prepare(String outputDir) {
        // mkdirs also creates missing parent folders, and it does nothing when the folder already
        // exists.
        new File(outputDir).mkdirs();
    }

    /** A new list holding element. */
    public static <T> ArrayList<T> listOf(T element) {
        ArrayList<T> list = new ArrayList<>();
        list.add(element);
        return list;
    }

    /** The type whose scope holds name as type sees it; null when none does. */
    public static ARType resolve(ARType type, String name) {
        return findScope(type, name);
    }

    /** The nearest of type, its superclasses, then its parents (and theirs), whose scope declares name. */
    public static ARType findScope(ARType type, String name) {
        // Each enclosing level is tried whole, superclasses included, before moving outward, so an
        // inherited name beats one in an enclosing scope. E.g. for a method in class B(A), where
        // only A declares x, the method misses and B misses, but B's superclass A declares x, so A
        // is returned.
        for (ARType t = type; t != null; t = t.getParent()) {
            ARType declaring = declaring(t, name);
            if (declaring != null) return declaring;
        }
        return null;
    }

    private static ARType declaring(ARType type, String name) {
        // A type's own scope wins; otherwise superclasses are searched depth-first in their listed
        // order, and the first hit is returned.
        if (type.getScope().contains(name)) return type;
        if (type instanceof ARClass) {
            for (ARClass superclass : ((ARClass) type).getSuperclasses()) {
                ARType declaring = declaring(superclass, name);
                if (declaring != null) return declaring;
            }
        }
        return null;
    }
}
