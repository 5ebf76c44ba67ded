/*
 * Collects the node names of each DOT file under a directory, keyed by the source path read from
 * that file's "// Path:" comment, then attaches sha1 values to the keys. Graphs are loaded through
 * the shared DotGraphStore, so they are cached there as a side effect. Each name is normalised
 * with sanitize and then stripArguments.
 */
package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;

public final class NodeSetCollector {

    @SneakyThrows
    private static Map<PathKey, Set<String>> collectNodeSets(String dotsDir, DotGraphStore dotGraphStore) {
        // Keys compare by file name only, so when two DOT files record sources with the same file
        // name, the one walked later replaces the earlier set.
        Map<PathKey, Set<String>> paths = new HashMap<>();
        try (Stream<Path> stream = Files.walk(Paths.get(dotsDir))) {
            stream.filter(Files::isRegularFile)
                .forEach(f -> {
                    Set<String> nodeNames = new HashSet<>();
                    MutableGraph g;
                    Path originalPath;

                    // A failure to parse a file or read its comment skips only that file.
                    try {
                        String file = f.toString();
                        g = dotGraphStore.loadGraph(file);
                        originalPath = DotGraphStore.readPathComment(file);
                    } catch (Exception ex) {
                        // TODO: logger?
                        System.out.println("--- ERROR ----");
                        return;
                    }

                    for (MutableNode node : g.nodes()) {
                        // For example "\"f(a;b)\"" becomes "f(ab)" after sanitize and "f" after
                        // stripArguments, and repeated names collapse in the set.
                        String name = DotGraphStore.sanitize(node.name().value());
                        name = DotGraphStore.stripArguments(name);
                        nodeNames.add(name);
                    }

                    PathKey pathKey = new PathKey(originalPath);
                    // Files without a "// Path:" comment give a null path and are left out.
                    if (pathKey.getFileName() != null) {
                        paths.put(pathKey, nodeNames);
                    }
                });

            return paths;
        }
    }

    public static Map<PathKey, Set<String>> mapNodeSetsToPaths(String dotsDir, DotGraphStore dotGraphStore,
                                                               Map<Path, String> pathToSha1) {
        Map<PathKey, Set<String>> pathsWithMetadata = collectNodeSets(dotsDir, dotGraphStore);
        // Populate sha1s
        for (PathKey pathKey : pathsWithMetadata.keySet()) {
            // Looked up by full Path, so sha1 stays null without an entry. Setting sha1 is fine
            // because hashing uses the file name only.
            pathKey.sha1 = pathToSha1.get(pathKey.path);
        }

        return pathsWithMetadata;
    }
}
