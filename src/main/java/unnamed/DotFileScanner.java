/*
 * Extracts module names from JavaScript source with a regular expression and keeps the results in
 * static fields that each scan replaces. Scanning a folder lists its .js files outside
 * node_modules and reads the dependency names in its package.json. Scanning a file records each
 * require or import name, turning relative names into canonical paths through
 * DependencyContext.resolveLocal. Callers read the static sets after scan, so scans must not
 * overlap.
 */
package unnamed;

import com.google.gson.JsonObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the module names that JavaScript files load. Each scan replaces the results of the last one.
 */
public class DotFileScanner {
    /**
     * Matches require("x"), from 'x' and a bare import 'x'; group 1 is the quoted name. Template
     * literals and computed names are not matched.
     */
    private static final Pattern SPECIFIER =
        Pattern.compile("(?:\\brequire\\s*\\(\\s*|\\bfrom\\s*|\\bimport\\s*)['\"]([^'\"]+)['\"]");

    /** Names given to require/import; relative ones as canonical paths. */
    public static Set<String> directDependencies = new HashSet<>();
    /** Name or path -> canonical path of the file that names it. */
    public static Map<String, String> nodeNames = new HashMap<>();
    private static Set<String> packageDependencies = new HashSet<>();

    /**
     * Scans a file; a folder hands on its .js files outside node_modules by path, each to be
     * scanned on its own.
     */
    public static void scan(String path) throws IOException {
        // New collections are made rather than cleared, so sets handed out by an earlier scan keep
        // their old contents.
        directDependencies = new HashSet<>();
        nodeNames = new HashMap<>();
        packageDependencies = new HashSet<>();
        File file = new File(path);
        // Only a single file is parsed; a folder's files are only listed.
        List<File> files = file.isDirectory() ? List.of() : List.of(file);
        if (file.isDirectory()) {
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                // The node_modules test uses the path relative to the folder, so a scanned folder
                // that itself sits inside node_modules still lists its files.
                walk.filter(p -> p.toString().endsWith(".js") && Files.isRegularFile(p)
                    && !file.toPath().relativize(p).toString().contains("node_modules"))
                    .forEach(p -> directDependencies.add(p.toAbsolutePath().toString()));
            }
            File pkg = new File(file, "package.json");
            if (pkg.isFile()) {
                // Only the "dependencies" object is read.
                JsonObject deps = DependencyContext.readJson(pkg).getAsJsonObject("dependencies");
                if (deps != null) {
                    packageDependencies.addAll(deps.keySet());
                }
            }
        }
        for (File source : files) {
            File dir = source.getCanonicalFile().getParentFile();
            // ISO-8859-1 maps every byte to one char, so any file decodes without error and ASCII
            // names match whatever the real encoding is.
            Matcher m = SPECIFIER.matcher(new String(Files.readAllBytes(source.toPath()), ISO_8859_1));
            while (m.find()) {
                String name = m.group(1);
                if (name.startsWith(".")) {
                    // Relative names resolve with dir as both root and start, and a name that
                    // cannot be resolved is dropped. Names starting with "/" or bare names are
                    // kept as written.
                    name = DependencyContext.resolveLocal(dir, dir, name, new StringBuilder());
                    if (name == null) {
                        continue;
                    }
                }
                directDependencies.add(name);
                nodeNames.put(name, source.getCanonicalPath());
            }
        }
    }

    /** The dependencies of the package.json in the scanned folder: followed without an edge. */
    public static Set<String> getDependencies() {
        return packageDependencies;
    }
}
