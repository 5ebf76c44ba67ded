/*
 * Holds the sets of one walk over JavaScript modules and offers static helpers. They resolve a
 * require or import name to a file the way Node looks modules up, read package.json, normalize
 * paths, and join DOT edges into one digraph. resolveLocal chooses where to look. resolveModule
 * tries the exact file, then the name plus .js, then a folder's package main, then index.js.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State of one walk over JavaScript files, and the module resolution it uses.
 */
public class DependencyContext {
    public final Set<String> visited = new HashSet<>();
    public final Set<String> ignored = new HashSet<>();
    public final Set<String> pending = new HashSet<>();
    public final Set<String> reachable = new HashSet<>();
    public String result;

    /** A folder is its own container; a file's container is its folder. */
    public static File resolveFile(String path) {
        File file = new File(path);
        // A path that is not an existing directory gives its parent; for example, "src/a.js" gives
        // the absolute src folder.
        return file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
    }

    /**
     * Resolves a module name as seen from dir: relative names from dir, bare names from the node_modules
     * folders of dir and its parents up to root. Appends the canonical path to link; null when unresolved.
     */
    public static String resolveLocal(File root, File dir, String name, StringBuilder link) throws IOException {
        File found = null;
        // Names starting with "." or "/" are paths. With a null parent, new File uses the name as
        // it stands, so "/x" stays absolute.
        if (name.startsWith(".") || name.startsWith("/")) {
            found = resolveModule(new File(name.startsWith("/") ? null : dir, name), true);
        } else {
            String rootPath = root.getCanonicalPath();
            // A bare name is searched in dir/node_modules and then in each parent's. For example,
            // from /p/src the name "x" tries /p/src/node_modules/x, then /p/node_modules/x. The
            // search stops when a path no longer starts with the root path.
            for (File d = dir.getCanonicalFile(); found == null && d != null && d.getPath().startsWith(rootPath);
                 d = d.getParentFile()) {
                found = resolveModule(new File(new File(d, "node_modules"), name), true);
            }
        }
        if (found == null) {
            return null;
        }
        // The canonical form resolves symlinks and "..", so one module reached by two names gives
        // one path.
        String path = found.getCanonicalPath();
        link.append(path);
        return path;
    }

    /** The file itself, with .js, or a folder's main file (package.json "main" when readMain, else index.js). */
    private static File resolveModule(File file, boolean readMain) throws IOException {
        File js = new File(file.getPath() + ".js");
        if (file.isFile() || js.isFile()) {
            return file.isFile() ? file : js;
        }
        File pkg = new File(file, "package.json");
        // readMain is false on the recursive call, so a main that names a folder tries that
        // folder's index.js but not its package.json.
        if (readMain && pkg.isFile()) {
            JsonElement main = readJson(pkg).get("main");
            // When main is absent or does not resolve, the lookup falls back to the folder's
            // index.js.
            File mainFile = main == null ? null : resolveModule(new File(file, main.getAsString()), false);
            if (mainFile != null) {
                return mainFile;
            }
        }
        File index = new File(file, "index.js");
        return index.isFile() ? index : null;
    }

    static JsonObject readJson(File file) throws IOException {
        // Throws when the text is not valid JSON or is not a JSON object.
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    /** The absolute path without "." and ".." parts. */
    public static String normalizeName(String path) {
        // Relative paths are resolved against the working directory; symlinks are not resolved,
        // unlike with getCanonicalPath.
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }

    /** The links ("a"->"b" each) as one DOT digraph. */
    public static String join(List<String> links) {
        // Each link becomes one line of the body; an empty list gives a digraph with one blank
        // line.
        return "digraph {\n" + String.join("\n", links) + "\n}\n";
    }
}
