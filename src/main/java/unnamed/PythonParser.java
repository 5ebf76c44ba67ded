/*
 * Turns a Python file into an AR tree. A python3 script prints the module's syntax as JSON; node
 * maps each JSON object by its "k" kind to an AR node, building nested methods and classes as it
 * goes; wire passes each type's statements to a DataFlowVisitor. Finished files are cached by
 * normalized absolute path, and the cache is dropped whenever PythonContext.current is a different
 * object. Import paths are looked up among that context's source files, so a context must be set
 * before parse is called.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;
import org.whitesource.analysis.ar.nodes.Identifier;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.ImportAllReceiver;
import org.whitesource.analysis.ar.nodes.Literal;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Position;
import org.whitesource.analysis.ar.nodes.Return;
import org.whitesource.analysis.ar.nodes.ReturnFile;
import org.whitesource.analysis.ar.nodes.UnpackArgument;

/**
 * Turns a Python module into an ARFile: python/syntax_tree.py prints the module's tree as JSON,
 * each node becomes an AR node and DataFlowVisitor wires each type's statements into its ring.
 * A file is parsed once per PythonContext; later calls return the same ARFile.
 */
public final class PythonParser {
    /**
     * Keyed by normalized absolute path, so different spellings of one file share one entry.
     */
    private final Map<String, ARFile> files = new HashMap<>();
    /**
     * The context the cache belongs to; it is compared by identity, so a new context with the same
     * files still clears the cache.
     */
    private PythonContext context;

    public ARFile parse(String file, String moduleName, File pythonDir) throws CallGraphException {
        // A null or non-file path fails before any cache work.
        if (file == null || !new File(file).isFile()) throw new CallGraphException("No such Python file: " + file);
        if (context != PythonContext.current) {
            files.clear();
            context = PythonContext.current;
        }
        // normalize removes "." and ".." segments, e.g. "/p/./pkg/../a.py" becomes "/p/a.py";
        // symbolic links are not resolved.
        String path = Path.of(file).toAbsolutePath().normalize().toString();
        ARFile arFile = files.get(path);
        if (arFile != null) return arFile;

        PythonRunner runner = new PythonRunner();
        // A new runner per parse runs python3 on syntax_tree.py, so python3 must be found on the
        // command path.
        runner.pythonCommand = List.of("python3", new File(pythonDir, "syntax_tree.py").getAbsolutePath());
        JsonObject tree;
        try {
            tree = JsonParser.parseString(runner.runWithArgs(path, moduleName)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ParseFailure("Can't parse " + path, e);
        }
        arFile = new ARFile(new File(path));
        List<AbstractRepresentationNode> statements = statements(tree, arFile);
        // A ReturnFile is appended, so the file's statement list always ends with it.
        statements.add(new ReturnFile(arFile, arFile.getPosition()));
        wire(arFile, statements);
        // The tree is cached only after parsing and wiring succeed, so a failed file is parsed
        // again on the next call.
        files.put(path, arFile);
        return arFile;
    }

    private static void wire(ARType type, List<AbstractRepresentationNode> statements) {
        DataFlowVisitor visitor = new DataFlowVisitor(type);
        // Statements are visited in source order, each with the type's exit node as the second
        // argument.
        statements.forEach(statement -> statement.accept(visitor, type.getExit()));
    }

    private static List<AbstractRepresentationNode> statements(JsonObject json, ARType parent) {
        List<AbstractRepresentationNode> statements = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("body")) {
            AbstractRepresentationNode node = node(element.getAsJsonObject(), parent);
            // A def yields null and is dropped, so its body lives only in its own wired ARMethod.
            if (node != null) statements.add(node);
        }
        return statements;
    }

    /** The node of one statement or expression; null for a def, which only becomes a nested type. */
    private static AbstractRepresentationNode node(JsonObject j, ARType parent) {
        // Every node's Position is built from the file path and its "l" and "c" numbers.
        Position p = new Position(parent.getARFile().getPath(), j.get("l").getAsInt(), j.get("c").getAsInt());
        switch (j.get("k").getAsString()) {
            case "def":
                // varargs and kwargs are null when absent; the final flag is true only for a def
                // directly in a class that isn't marked static, so a def nested in a function gets
                // false.
                ARMethod method = new ARMethod(parent, p, text(j, "name"), texts(j, "params"), text(j, "varargs"),
                    text(j, "kwargs"), parent instanceof ARClass && !j.get("static").getAsBoolean());
                // A method is wired as soon as it is read, while a class body goes into the
                // class's cfg and the class is returned to its parent's list.
                wire(method, statements(j, method));
                return null;
            case "class":
                ARClass arClass = new ARClass(parent, p, text(j, "name"));
                // Base expressions are built in the enclosing scope, where Python evaluates them,
                // not in the class.
                arClass.getSuperClassExpressions().addAll(nodes(j, "bases", parent));
                arClass.getCfg().addAll(statements(j, arClass));
                return arClass;
            case "assign":
                return new Assignment(parent, p, node(j.getAsJsonObject("lhs"), parent), node(j.getAsJsonObject("rhs"), parent));
            case "default":
                return new DefaultAssignment(parent, p, node(j.getAsJsonObject("lhs"), parent), node(j.getAsJsonObject("rhs"), parent));
            case "return":
                return new Return(parent, p, node(j.getAsJsonObject("value"), parent));
            case "import":
                // resolve gives null when no source file matches, and the Import then holds that
                // null path.
                return new Import(parent, p, resolve(parent.getARFile(), text(j, "module"), j.get("level").getAsInt()));
            case "importall":
                return new ImportAll(parent, p, resolve(parent.getARFile(), text(j, "module"), j.get("level").getAsInt()));
            case "receiver":
                return new ImportAllReceiver(parent, p);
            case "call":
                return new MethodInvocation(parent, p, node(j.getAsJsonObject("func"), parent), nodes(j, "args", parent), texts(j, "names"));
            case "unpack":
                return new UnpackArgument(parent, p, node(j.getAsJsonObject("value"), parent));
            case "attr":
                JsonObject value = j.getAsJsonObject("value");
                if (text(value, "k").equals("import")) {
                    // from m import x, where x is a module of its own
                    String module = text(value, "module").isEmpty() ? text(j, "attr") : text(value, "module") + "." + text(j, "attr");
                    String path = resolve(parent.getARFile(), module, value.get("level").getAsInt());
                    // When no file matches, the attribute falls through to a plain member access
                    // on the import node.
                    if (path != null) return new Import(parent, p, path);
                }
                return new MemberExpression(parent, p, node(j.getAsJsonObject("value"), parent), text(j, "attr"));
            case "name":
                return new Identifier(parent, p, text(j, "id"));
            default:
                // Any other kind becomes a Literal holding its "code" text, or null when there is
                // none.
                return new Literal(parent, p, text(j, "code"));
        }
    }

    private static List<AbstractRepresentationNode> nodes(JsonObject j, String member, ARType parent) {
        List<AbstractRepresentationNode> nodes = new ArrayList<>();
        j.getAsJsonArray(member).forEach(e -> nodes.add(node(e.getAsJsonObject(), parent)));
        return nodes;
    }

    private static List<String> texts(JsonObject j, String member) {
        List<String> texts = new ArrayList<>();
        j.getAsJsonArray(member).forEach(e -> texts.add(e.getAsString()));
        return texts;
    }

    private static String text(JsonObject j, String member) {
        JsonElement e = j.get(member);
        // A missing member and a JSON null both give null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * The project file of a module: for a relative import (level > 0) the one below the importing
     * file's package, otherwise the shortest path that ends with the module's. Null when none is.
     */
    private static String resolve(ARFile from, String module, int level) {
        // Dots become separators, e.g. "a.b" becomes "a/b" on a system whose separator is '/'.
        String relative = module.replace('.', File.separatorChar);
        File base = new File(from.getPath()).getParentFile();
        // Level 1 stays in the importing file's folder and each higher level goes up one, e.g.
        // from /p/pkg/sub/m.py, level 2 gives /p/pkg.
        for (int i = 1; i < level; i++) base = base.getParentFile();
        // The module file a/b.py is tried before the package file a/b/__init__.py.
        for (String name : List.of(relative + ".py", relative + File.separator + "__init__.py")) {
            String inBase = new File(base, name).getPath();
            Optional<String> path = PythonContext.current.sourceFiles.stream().map(File::getAbsolutePath)
                .filter(f -> level > 0 ? f.equals(inBase) : f.endsWith(File.separator + name))
                .min(Comparator.comparingInt(String::length));
            if (path.isPresent()) return path.get();
        }
        return null;
    }
}
