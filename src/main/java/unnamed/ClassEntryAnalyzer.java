/*
 * Finds which classes of one application reach known vulnerable classes through class dependency
 * graphs. run first maps each graph of the store to its canonical source path. It then seeds a
 * queue with the vulnerable classes that appear as nodes in some graph. Finally it walks incoming
 * edges breadth-first across all graphs, recording each dependent class's targets, origin and
 * shortest depth. The dependency and depth maps come from the caller and are filled in place;
 * origins and unresolved classes build up across calls.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import guru.nidi.graphviz.model.MutableNode;

import whitesource.analysis.utils.Utils;

/**
 * Walks the class graphs of a store backwards, from vulnerable classes to the application classes
 * that depend on them, directly or through other classes.
 */
public class ClassEntryAnalyzer {
    private final Map<String, Set<String>> classDependencies;
    private final Map<String, Integer> depthMap;
    private final long timeoutMs;
    private final Map<String, String> classOrigins = new HashMap<>();
    /** vulnerable classes that no graph holds */
    final Set<String> unresolvedClasses = new HashSet<>();

    public ClassEntryAnalyzer(Map<String, Set<String>> classDependencies, Map<String, Integer> depthMap, long timeoutMs) {
        this.classDependencies = classDependencies;
        this.depthMap = depthMap;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns the classes of the graph whose path is appDir that reach a vulnerable class. Fills
     * class -> dependencies, class -> depth (steps to the nearest vulnerable class) and class ->
     * origin (the path of the graph that holds the class).
     */
    public Set<String> run(String appDir, Set<String> vulnerableClasses, String outDir, DotGraphStore store, Utils utils,
                           Predicate<String> filter, boolean flag) throws IOException, AnalysisException {
        // The deadline is checked once per dequeued class, so a single slow step can run past it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Both sides of the app comparison are canonical paths, so symlinks or ".." in appDir
        // still compare equal.
        String app = new File(appDir).getCanonicalPath();
        Map<String, String> graphOrigins = new HashMap<>();
        for (String graph : store.graphs.keySet()) {
            Path origin = DotGraphStore.readPathComment(graph);
            // A graph without a path comment maps to null, so its classes never count as the
            // app's.
            graphOrigins.put(graph, origin == null ? null : origin.toFile().getCanonicalPath());
        }

        Deque<String> pending = new ArrayDeque<>();
        for (String vulnerableClass : vulnerableClasses) {
            // Node names are trimmed before they are compared. A class found in several graphs
            // keeps the origin of the last graph the loop reaches.
            store.graphs.forEach((graph, g) -> g.nodes().stream()
                    .filter(node -> DotGraphStore.nodeName(node).trim().equals(vulnerableClass))
                    .forEach(node -> classOrigins.put(vulnerableClass, graphOrigins.get(graph))));
            // A vulnerable class that no graph holds is set aside; it gets no depth and starts no
            // walk.
            if (!classOrigins.containsKey(vulnerableClass)) {
                unresolvedClasses.add(vulnerableClass);
                continue;
            }
            depthMap.put(vulnerableClass, 0);
            pending.add(vulnerableClass);
        }

        // Seeds are marked visited up front, so a cycle back to a vulnerable class does not queue
        // it again.
        Set<String> visited = new HashSet<>(pending);
        Set<String> appClasses = new HashSet<>();
        while (!pending.isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AnalysisException("class graph walk timed out after " + timeoutMs + " ms");
            }
            String target = pending.poll();
            for (Map.Entry<String, Map<String, Set<MutableNode>>> graph : store.incomingByGraph.entrySet()) {
                String origin = graphOrigins.get(graph.getKey());
                // Each graph maps a target node name to the nodes with an edge into it;
                // getOrDefault covers a target that graph lacks.
                for (MutableNode node : graph.getValue().getOrDefault(target, new HashSet<>())) {
                    String source = DotGraphStore.nodeName(node).trim();
                    // Filtered classes are neither recorded nor walked through, so any path
                    // through them is cut.
                    if (!filter.test(source)) {
                        continue;
                    }
                    classDependencies.computeIfAbsent(source, k -> new HashSet<>()).add(target);
                    classOrigins.put(source, origin);
                    // The target always has a depth, since it was seeded with 0 or recorded as a
                    // source before it was queued. A source gets the target's depth plus one and
                    // keeps the smaller value. For example, a class pointing at vulnerable V (0)
                    // and at W (1) gets min(1, 2) = 1.
                    depthMap.merge(source, depthMap.get(target) + 1, Math::min);
                    // Only classes whose graph path equals the app path are returned. Classes from
                    // other graphs are still walked, so a chain through a library class can lead
                    // back to the app.
                    if (app.equals(origin)) {
                        appClasses.add(source);
                    }
                    // A class is queued only once; later edges into it still add dependencies and
                    // can lower its depth.
                    if (visited.add(source)) {
                        pending.add(source);
                    }
                }
            }
        }
        return appClasses;
    }

    public Map<String, Set<String>> getDependencies() {
        return classDependencies;
    }

    public Map<String, String> getClassOrigins() {
        return classOrigins;
    }
}
