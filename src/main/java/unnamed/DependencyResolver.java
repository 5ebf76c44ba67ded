package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import whitesource.analysis.utils.LoggerQueueSingleton;

/**
 * Dependency resolution logic
 */
public class DependencyResolver {

    /**
     * Static and shared: collectFiles adds to it on every call until clearPaths is called.
     */
    private static final Set<List<String>> paths = new HashSet<>();

    public static Set<List<String>> getPaths() {
        return paths;
    }

    public static void clearPaths() {
        DependencyResolver.paths.clear();
    }

    // iterative walk over the dependencies of each pending file, collecting the links as graph source
    private static String traverseDependencies(String appDir, Set<StringPair> projectFiles)
        throws IOException, AnalysisException {
        DependencyContext dc = new DependencyContext();

        dc.visited.clear();
        dc.ignored.clear();

        // ROOT
        File rootContainerDir = DependencyContext.resolveFile(appDir);
        // The walk starts from the root directory string itself.
        dc.pending.add(appDir);
        List<String> dependencyLinks = new ArrayList<>();

        while (dc.pending.size() > 0) {
            // A node can be queued again after it was visited; the visited check below skips it.
            String node = dc.pending.iterator().next();
            File nodeContainerDir = DependencyContext.resolveFile(node);
            dc.pending.remove(node);
            if (dc.visited.contains(node)) {
                continue;
            }
            dc.visited.add(node);

            // scan fills static fields of DotFileScanner, so they must be read before the next
            // scan.
            DotFileScanner.scan(node);

            Set<String> dependencies = new HashSet<>(DotFileScanner.directDependencies);
            dependencies.addAll(DotFileScanner.getDependencies());


            for (String dependencyName : dependencies) {
                // Single quotes are stripped before the name is used as a path.
                dependencyName = dependencyName.replace("'", "");

                File dependencyFile = new File(dependencyName);

                StringBuilder dependencyLink = new StringBuilder();

                String resolvedPath;
                // An existing file is taken by its canonical path as name, link and resolved path;
                // otherwise resolveLocal resolves it and appends to dependencyLink.
                if (dependencyFile.exists()) {
                    // we got an absolute path
                    String possibleAbsoluteExternalFile = dependencyFile.getCanonicalPath();
                    dependencyLink.append(possibleAbsoluteExternalFile);
                    dependencyName = possibleAbsoluteExternalFile;
                    resolvedPath = possibleAbsoluteExternalFile;
                } else {
                    // Here we can assume we got a relative path.
                    resolvedPath = DependencyContext.resolveLocal(rootContainerDir, nodeContainerDir, dependencyName,
                        dependencyLink);
                }

                if (resolvedPath != null) {
                    String baseMatch = DependencyContext.normalizeName(resolvedPath);
                    Optional<StringPair> matchedExternal = ProjectFileMatcher.match(baseMatch);
                    // A resolved path is followed only when it matches one of the project files;
                    // every file naming it gets its edge, and the visited check scans it once.
                    if (matchedExternal.isPresent() && projectFiles
                        .contains(matchedExternal.get())) {
                        // The edge needs a node name from the scanner; the dependency is still
                        // followed without one.
                        if (DotFileScanner.nodeNames.containsKey(dependencyName)) {
                            // Emits one DOT edge, "source"->"target", for the combined graph
                            // parsed in collectFiles; duplicates are dropped by the list check.
                            String graphLink = "\"" + DotFileScanner.nodeNames.get(dependencyName) + "\"->\"" + dependencyLink.toString() + "\"";
                            if (!dependencyLinks.contains(graphLink)) {
                                dependencyLinks.add(graphLink);
                            }
                        }
                        dc.reachable.add(resolvedPath);
                        dc.pending.add(resolvedPath);
                    }
                }
            }
        }

        dc.result = DependencyContext.join(dependencyLinks);

        return dc.result;
    }

    /**
     * Check the child path taken relative to the parent path
     *
     * @param parent The parent path
     * @param child  The child path
     * @return false if the child is not under the parent or its relative path contains node_modules,
     * true otherwise
     */
    public static boolean isSubPath(File parent, File child) {
        // Returns false when the child is outside the parent or its relative path contains
        // "node_modules" anywhere, even inside a longer name.
        boolean isSubpath = true;

        URI relative = parent.getAbsoluteFile().toURI().normalize().relativize(child.toURI());
        // relativize hands back the child's own absolute URI when it is not under the parent
        String relativePath = relative.isAbsolute() ? null : relative.getPath();

        if (relativePath == null || relativePath.contains("node_modules")) {
            isSubpath = false;
        }

        return isSubpath;
    }

    /**
     * Resolve all paths from a given root in a dependency graph
     *
     * @param paths The dependency graph
     * @param root  The root node
     * @return Set of all dependency paths from root onwards
     */
    private static Set<List<String>> allPaths(Map<String, Set<String>> paths, String root) {
        // A node without successors ends a path, giving [root]. Example: with a->{b,c} and b->{d},
        // allPaths(a) yields [a,b,d] and [a,c].
        if (!paths.containsKey(root)) {
            LinkedList<String> start = new LinkedList<>();
            start.add(root);

            Set<List<String>> result = new HashSet<>();
            result.add(start);

            return result;
        }

        Set<List<String>> result = new HashSet<>();

        for (String node : paths.get(root)) {
            Set<List<String>> entries = allPaths(paths, node);

            for (List<String> entry : entries) {
                LinkedList<String> childEntries = new LinkedList<>();
                childEntries.addFirst(root);
                childEntries.addAll(entry);
                result.add(childEntries);
            }
        }

        return result;
    }

    /**
     * Static; cleared at the start of each collectReachable.
     */
    private static Map<String /*node*/, Set<String>> successors = new HashMap<>();


    public static Set<File> collectFiles(String appDir, Set<File> initialFiles, DotGraphStore dotGraphStore,
                                         LoggerQueueSingleton logger, boolean validateDeps, Set<StringPair> projectFiles)
        throws IOException, AnalysisException {
        Set<File> reachableFiles = new HashSet<>();
        // Traverse potential external dependencies of candidate files
        String combinedGraph = traverseDependencies(appDir, projectFiles);

        MutableGraph input = Parser.read(combinedGraph);
        // todo: consider filtering duplicate paths
        Set<List<String>> allPaths = collectReachable(FileSets.copyOf(initialFiles), reachableFiles, input, new File(appDir));
        paths.addAll(allPaths);

        return reachableFiles;
    }

    /**
     * Recursively generate files linked to from the given input file set until no files remain in the input set
     *
     * @param pending The pending input set of linked files
     * @param generatedFiles The set of linked files
     */
    private static void collectLinkedFiles(Set<File> pending,
                                           Set<File> generatedFiles, MutableGraph g) throws IOException {

        // Matching is by substring: every node whose name contains the canonical path counts, and
        // its link targets are queued unless already visited.
        Set<String> visited = new HashSet<>();
        while (pending.size() > 0) {
            File currentFile = pending.iterator().next();
            String currentName = currentFile.getCanonicalPath();

            pending.remove(currentFile);

            Collection<MutableNode> nodeCollection = g.nodes();

            visited.add(currentName);

            for (MutableNode m : nodeCollection) {
                if (!m.name().value().contains(currentName)) {
                    continue;
                }

                for (Link l : m.links()) {
                    String tgt = DotGraphStore.linkTargetName(l);
                    if (StringUtils.isNotBlank(tgt)) {
                        if (!visited.contains(tgt)) {
                            pending.add(new File(tgt));
                            generatedFiles.add(new File(tgt));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolve the set of reachable paths and files for a given dependency graph and file set
     *
     * @param pending The initial input set of candidate files
     * @param reachableFiles The set in which all reachable files are collected
     * @param g The dependency graph
     * @param containerDir The root directory of the analysed files
     * @return The set of all reachable dependency paths
     */
    private static Set<List<String>> collectReachable(Set<File> pending,
                                                      Set<File> reachableFiles,
                                                      MutableGraph g,
                                                      File containerDir) throws IOException {
        successors.clear();
        Set<String> visited = new HashSet<>();
        // Walks edges backwards: for each pending file, every edge whose target contains its
        // canonical path is recorded in successors.
        while (pending.size() > 0) {
            File node = pending.iterator().next();
            String nodeName = node.getCanonicalPath();
            pending.remove(node);
            visited.add(nodeName);
            for (MutableNode m : g.nodes()) {
                String src = DotGraphStore.nodeName(m);
                for (Link l : m.links()) {
                    String tgt = DotGraphStore.linkTargetName(l);
                    if (tgt.contains(nodeName) && !visited.contains(src)) {

                        // Only sources outside containerDir are walked further back; sources
                        // inside it become path roots below.
                        if (!isSubPath(containerDir, new File(src)) && StringUtils.isNotBlank(src)) {
                            pending.add(new File(src));
                        }

                        if (!successors.containsKey(src)) {
                            successors.put(src, new HashSet<>());
                        }

                        successors.get(src).add(tgt);
                    }
                }
            }
        }

        Set<List<String>> result = new HashSet<>();

        // Generate child paths for reachable nodes in graph
        for (String root : successors.keySet()) {
            File rootFile = new File(root);
            // Paths start only at sources inside containerDir, and every file on such a path
            // counts as reachable.
            if (!isSubPath(containerDir, rootFile)) {
                continue;
            }

            Set<List<String>> paths = allPaths(successors, root);

            for (List<String> path : paths) {
                path.forEach(dep -> reachableFiles.add(new File(dep)));
            }

            result.addAll(paths);
        }

        // The reachable files are then expanded forwards along outgoing links.
        pending.clear();
        pending.addAll(FileSets.copyOf(reachableFiles));

        collectLinkedFiles(pending, reachableFiles, g);

        return result;
    }
}
