/*
 * Finds the shortest call path from the methods of one class to a named target method. On the
 * first findChain the classpath is indexed from class name to location. After that, load parses
 * classes lazily and caches them, misses included as null. Jars that load opens stay open only for
 * the length of one findChain call. search runs a breadth-first walk over (owner, method name)
 * nodes: resolve gives the declared callee and overriders gives subtype implementations. trace
 * then turns the parent links of the final node into frames. The index, class cache and subtype
 * map persist across calls, so classpath changes after the first call are not seen.
 */
package unnamed;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;

/**
 * Method-call graph over the classes of a classpath, read with ASM on first need; finds the shortest
 * call chain from the methods of an entry class to a target method. Calls resolve by owner and method
 * name (descriptors ignored), up the superclass chain; a virtual or interface call also reaches the
 * method of that name in the owner's subtypes on the classpath. Classes off the classpath (the JDK)
 * are skipped.
 */
public class CallGraphBuilder {
    /** internal class name -> {origin (dir or jar), path of the class file in it} */
    private final Map<String, String[]> index = new HashMap<>();
    /** parsed classes; null for a class not on the classpath */
    private final Map<String, ClassInfo> classes = new HashMap<>();
    /** jars opened during one findChain */
    private final Map<String, ZipFile> jars = new HashMap<>();
    /** type -> its direct subclasses and implementors on the classpath; filled on first need */
    private final Map<String, List<String>> subtypes = new HashMap<>();
    private final String classpath;

    /** classpath: directories and jars joined with File.pathSeparator (empty parts ignored) */
    public CallGraphBuilder(String classpath) {
        // Nothing is read here; the index is built on the first findChain.
        this.classpath = classpath;
    }

    /** Indexes the class files of the classpath by internal name; the first one found wins. */
    private void buildIndex() throws IOException {
        // The string is split on File.pathSeparator; on Unix, "lib/a.jar:classes" gives two
        // origins. Parts that do not exist are skipped silently.
        for (String part : classpath.split(File.pathSeparator)) {
            File file = new File(part);
            if (part.isEmpty() || !file.exists()) {
                continue;
            }
            // Directories are walked recursively. Each path is made relative and slash-separated,
            // so it matches the internal-name form used inside jars.
            if (file.isDirectory()) {
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    for (Path p : (Iterable<Path>) paths::iterator) {
                        addEntry(part, file.toPath().relativize(p).toString().replace(File.separatorChar, '/'));
                    }
                }
            } else {
                // Any other existing file is opened as a zip; a file that is not a valid zip makes
                // ZipFile throw an IOException out of buildIndex.
                try (ZipFile zip = new ZipFile(file)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        addEntry(part, e.nextElement().getName());
                    }
                }
            }
        }
    }

    private void addEntry(String origin, String name) {
        // The ".class" suffix (6 characters) is stripped, so "a/b/C.class" becomes the key
        // "a/b/C". Entries under META-INF and module descriptors are skipped. putIfAbsent keeps
        // the first origin along the classpath.
        if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")) {
            index.putIfAbsent(name.substring(0, name.length() - 6), new String[] {origin, name});
        }
    }

    /**
     * A call chain from any method declared in entryClass to targetClass.targetMethod (any descriptor),
     * breadth-first so the chain is shortest; frames in call order, each with the line of the call made
     * in it (the last one: the target's first line, or -1). null when no chain exists.
     */
    public List<AnalysisCodeInvocation> findChain(String entryClass, String targetClass, String targetMethod)
            throws IOException {
        // The index is built once; an index that is still empty, because nothing was found, is
        // rebuilt on every call.
        if (index.isEmpty()) {
            buildIndex();
        }
        try {
            // Dotted names become internal slash names; targetMethod is a bare name, compared
            // without a descriptor.
            return search(entryClass.replace('.', '/'), targetClass.replace('.', '/'), targetMethod);
        } finally {
            // Jars that load opened during the search are closed in finally, even when search
            // throws, and the map is cleared so the next call reopens what it needs.
            for (ZipFile jar : jars.values()) {
                jar.close();
            }
            jars.clear();
        }
    }

    private List<AnalysisCodeInvocation> search(String entryClass, String target, String targetMethod)
            throws IOException {
        // An entry class that is not on the classpath yields null, since no chain can start from
        // it.
        ClassInfo entry = load(entryClass);
        if (entry == null) {
            return null;
        }
        ArrayDeque<Node> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        // Every method name of the entry class is a root with no parent and a call line of -1.
        // Marking the roots visited first keeps the search from queuing them again.
        for (String name : entry.methods.keySet()) {
            queue.add(new Node(entry.name, name, null, -1));
            visited.add(entry.name + "." + name);
        }
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            // The goal test runs when a node is dequeued, and breadth-first order makes the first
            // match a chain with the fewest calls. For example, if E.main calls A.run and A.run
            // calls T.m, the walk dequeues E.main, then A.run, then T.m. If the entry class
            // declares the target itself, the match happens at a root.
            if (node.owner.equals(target) && node.name.equals(targetMethod)) {
                return trace(node);
            }
            // Neither lookup can be null: nodes are queued only for owners that load found and
            // that declare the name.
            MethodInfo method = load(node.owner).methods.get(node.name);
            for (Call call : method.calls) {
                // Virtual and interface calls can also dispatch to overrides in subtypes. Static
                // and special calls (constructors, super, private) use only the declared class.
                // overriders returns a new list, so inserting into it here is fine.
                List<String> owners = call.virtual ? overriders(call.owner, call.name) : new ArrayList<>();
                // The declaring class goes first, so it is explored before overrides. resolve
                // returns null off the classpath, and the check below drops that.
                owners.add(0, resolve(call.owner, call.name));
                for (String owner : owners) {
                    // visited is keyed by owner.name, so overloads share one node. A method
                    // reachable by two paths keeps the first, shorter parent.
                    if (owner != null && visited.add(owner + "." + call.name)) {
                        queue.add(new Node(owner, call.name, node, call.line));
                    }
                }
            }
        }
        return null;
    }

    private List<AnalysisCodeInvocation> trace(Node last) throws IOException {
        List<AnalysisCodeInvocation> frames = new ArrayList<>();
        // The target frame gets the method's first line number, or -1 when no line table was seen.
        int line = load(last.owner).methods.get(last.name).firstLine;
        for (Node n = last; n != null; line = n.callLine, n = n.parent) {
            // Each frame holds the origin directory or jar, the dotted "owner:method", the
            // internal owner name and the line.
            frames.add(0, new AnalysisCodeInvocation(load(n.owner).origin,
                    n.owner.replace('/', '.') + ":" + n.name, n.owner, line));
        }
        return frames;
    }

    /** The class declaring name: owner or its nearest superclass that does; null when off the classpath. */
    private String resolve(String owner, String name) throws IOException {
        // Only the superclass chain is searched, not interfaces. The walk stops at the first
        // superclass that is not on the classpath.
        for (ClassInfo info = load(owner); info != null; info = info.superName == null ? null : load(info.superName)) {
            if (info.methods.containsKey(name)) {
                return info.name;
            }
        }
        return null;
    }

    /** The subtypes of owner on the classpath, through superclasses and interfaces, that declare name. */
    private List<String> overriders(String owner, String name) throws IOException {
        // The reverse map is built once by parsing every indexed class, which is the costly step;
        // it is rebuilt while it is still empty.
        if (subtypes.isEmpty()) {
            for (String type : index.keySet()) {
                ClassInfo info = load(type);
                // supertypes holds the superclass and the directly implemented interfaces, so a
                // type is listed under each direct parent.
                for (String supertype : info.supertypes) {
                    subtypes.computeIfAbsent(supertype, k -> new ArrayList<>()).add(type);
                }
            }
        }
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A breadth-first walk over the reverse map collects subtypes at any depth. seen keeps a
        // type reached through two parents from being taken twice.
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(owner));
        while (!queue.isEmpty()) {
            for (String type : subtypes.getOrDefault(queue.poll(), List.of())) {
                if (seen.add(type)) {
                    queue.add(type);
                    // A subtype is kept only when it declares the method itself. Subtypes that
                    // only inherit it are still walked, because their own subtypes may override
                    // it.
                    if (load(type).methods.containsKey(name)) {
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }

    private ClassInfo load(String name) throws IOException {
        // containsKey is used rather than a null check, so a cached miss is not looked up again.
        if (classes.containsKey(name)) {
            return classes.get(name);
        }
        String[] location = index.get(name);
        ClassInfo info = null;
        if (location != null) {
            File origin = new File(location[0]);
            byte[] bytes;
            if (origin.isDirectory()) {
                bytes = Files.readAllBytes(new File(origin, location[1]).toPath());
            } else {
                // Each jar is opened once per findChain and reused from jars; findChain closes
                // them all.
                ZipFile jar = jars.containsKey(location[0]) ? jars.get(location[0]) : new ZipFile(origin);
                jars.put(location[0], jar);
                try (InputStream in = jar.getInputStream(jar.getEntry(location[1]))) {
                    bytes = in.readAllBytes();
                }
            }
            info = new ClassInfo(location[0]);
            // Stack map frames are skipped, since only line numbers and call instructions are
            // recorded.
            new ClassReader(bytes).accept(info, ClassReader.SKIP_FRAMES);
        }
        // The result is stored even when it is null, which marks a class that is not on the
        // classpath.
        classes.put(name, info);
        return info;
    }

    /** A method reached; callLine is the line in the parent's method where it is called. */
    private record Node(String owner, String name, Node parent, int callLine) { }

    /**
     * line is the last line number seen before the call, or -1 if none was seen. virtual marks
     * INVOKEVIRTUAL and INVOKEINTERFACE.
     */
    private record Call(String owner, String name, int line, boolean virtual) { }

    /** Methods by name (overloads merged), each with its first line and its calls. */
    private static final class MethodInfo {
        /**
         * Stays -1 when no line number is seen, for example for abstract methods or classes
         * without debug lines.
         */
        int firstLine = -1;
        final List<Call> calls = new ArrayList<>();
    }

    /**
     * An ASM visitor that fills itself while ClassReader.accept runs; visit sets name and
     * superName before any method is visited.
     */
    private static final class ClassInfo extends ClassVisitor {
        final String origin;
        String name;
        String superName;
        final List<String> supertypes = new ArrayList<>();
        final Map<String, MethodInfo> methods = new LinkedHashMap<>();

        ClassInfo(String origin) {
            super(Opcodes.ASM9);
            this.origin = origin;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                          String[] interfaces) {
            this.name = name;
            this.superName = superName;
            // In the JVM, superName is null only for java/lang/Object.
            if (superName != null) {
                supertypes.add(superName);
            }
            supertypes.addAll(List.of(interfaces));
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                         String[] exceptions) {
            // computeIfAbsent merges overloads: every method with this name adds its lines and
            // calls to one MethodInfo. firstLine comes from the overload visited first.
            MethodInfo method = methods.computeIfAbsent(name, k -> new MethodInfo());
            return new MethodVisitor(Opcodes.ASM9) {
                // Holds the most recent line number, so each call is tagged with the line it sits
                // on.
                private int line = -1;

                @Override
                public void visitLineNumber(int line, Label start) {
                    this.line = line;
                    if (method.firstLine < 0) {
                        method.firstLine = line;
                    }
                }

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                            boolean isInterface) {
                    // Only method-call instructions add edges; invokedynamic sites such as lambdas
                    // add none.
                    method.calls.add(new Call(owner, name, line,
                            opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE));
                }
            };
        }
    }
}
