/*
 * Fills in the abstract analyser's hooks for Java by running the JDK's jdeps tool to produce DOT
 * class graphs. findEntryClasses runs first: it graphs the dependency jars, records the dependency
 * classpath in dependenciesPath, and keeps per jar only the classes that the jar's sha1 elements
 * name. prepareAnalysis then graphs the application against those jars and merges the result into
 * the graph store. createCallGraphBuilder reads dependenciesPath and stores the builder in
 * callGraphBuilder, which buildCallGraph then uses, so the calls must come in that order. Every
 * jdeps run either exits with 0 or ends in an IOException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.whitesource.agent.api.model.DependencyInfo;

import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The Java analyser the host calls: class graphs from the JDK's jdeps, method call chains from
 * CallGraphBuilder.
 */
public class JavaAnalyzer extends AbstractJavaAnalyzer {
    private CallGraphBuilder callGraphBuilder;
    /**
     * Starts empty and is set only in findEntryClasses; createCallGraphBuilder reads it later.
     */
    private String dependenciesPath = "";

    public JavaAnalyzer(AnalysisContext context, AnalysisConfig config) {
        super(context, config);
        // Sets the inherited class filter and reachability limits that the superclass works with.
        classFilter = new AcceptAllPredicate();
        reachabilityConfig = config.reachabilityConfig;
    }

    /**
     * The application path is analysed where it is; there is no workspace to delete.
     */
    @Override
    public AnalysisResult<Path, Boolean> resolveClasspath(String path, Map<Path, String> sha1ToPath, ClasspathSettings classpathSettings) {
        return new AnalysisResult<>(Paths.get(path), false);
    }

    @Override
    protected Path prepareWorkspace(Path classpath) {
        return classpath;
    }

    /**
     * Runs jdeps over the dependency jars into the output folder and keeps, per jar, the classes
     * that its sha1's elements name.
     */
    @Override
    protected Map<PathKey, Set<String>> findEntryClasses(AnalysisVulnerabilityElements vulnerableEntries, String classpathPath, String classpath, File targetPath,
                                                         DotGraphStore graphStore, Map<Path, String> pathToSha1) throws IOException, AnalysisException {
        // The dots folder is cleared before jdeps runs, so graph files left by an earlier run
        // can't be collected again.
        File dots = new File(targetPath, "dots");
        FileWriterUtil.delete(dots);
        graphStore.outputDir = dots.getCanonicalPath();
        dependenciesPath = classpathPath;
        // A leading or doubled separator yields empty entries that removeIf drops, e.g.
        // ":a.jar::b.jar" splits to ["", "a.jar", "", "b.jar"] and leaves [a.jar, b.jar].
        List<String> jars = new ArrayList<>(Arrays.asList(classpathPath.split(File.pathSeparator)));
        jars.removeIf(String::isEmpty);
        jdeps(dots, jars);
        Map<PathKey, Set<String>> entryClasses = new HashMap<>();
        // When jdeps wrote no dots folder, the result is an empty map.
        if (!dots.isDirectory()) {
            return entryClasses;
        }
        collectNodeSets(graphStore, dots.getPath(), pathToSha1).forEach((key, names) -> {
            Set<String> named = new HashSet<>();
            // A key whose sha1 has no vulnerable elements gets an empty list, and so an empty kept
            // set, instead of being skipped.
            vulnerableEntries.getSha1ToElements().getOrDefault(key.sha1, new ArrayList<>()).forEach(element -> named.addAll(getEntryClasses(element)));
            Set<String> kept = new HashSet<>();
            // Names are trimmed before the lookup, so a node name with surrounding spaces still
            // matches the class name it carries.
            names.stream().map(String::trim).filter(named::contains).forEach(kept::add);
            // Every key collected from the graphs gets an entry, even if its set is empty.
            entryClasses.put(key, kept);
        });
        return entryClasses;
    }

    @Override
    protected Set<String> extractEntries(Map<PathKey, Set<String>> vulnerableClasses) {
        Set<String> entries = new HashSet<>();
        // The union over all jars; a class kept for two jars appears once.
        vulnerableClasses.values().forEach(entries::addAll);
        return entries;
    }

    /**
     * Runs jdeps over the application and adds its graph to the store.
     */
    @Override
    protected void prepareAnalysis(AnalysisVulnerabilityElements elements, Path downloadDir, String dependenciesPath, Set<String> entries) throws IOException {
        // The application graphs go to their own appdots folder under the output directory, which
        // is cleared first.
        File dots = new File(getOutputDirectory(), "appdots");
        FileWriterUtil.delete(dots);
        List<String> arguments = new ArrayList<>();
        // The dependency classpath is passed with -cp only when one was given, so jdeps can
        // resolve the application's references into the jars.
        if (!dependenciesPath.isEmpty()) {
            arguments.addAll(Arrays.asList("-cp", dependenciesPath));
        }
        // The application folder is the last argument and is the input that jdeps graphs.
        arguments.add(downloadDir.toFile().getCanonicalPath());
        jdeps(dots, arguments);
        // jdeps writes a summary.dot next to the per-input graphs; it is left out so that only
        // class-level graphs reach the store.
        graphStore.updateDots(dots.getPath(), dot -> !dot.endsWith("summary.dot"));
    }

    @Override
    protected CallGraphBuilder createCallGraphBuilder() {
        // For example, appPath "/app" and dependencies "a.jar:b.jar" give "/app:a.jar:b.jar" on a
        // system whose separator is ':'.
        callGraphBuilder = new CallGraphBuilder(appPath + File.pathSeparator + dependenciesPath);
        return callGraphBuilder;
    }

    /**
     * Looks for a call chain from the entry class to each vulnerable method of the element.
     */
    @Override
    protected AnalysisResult<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement element, int total, float progressDelta,
                                                                                        String entryClass, Set<String> finalEntries) throws IOException {
        CallGraphBuilder builder = callGraphBuilder;
        // One collection under the element's sha1 gathers a node for each vulnerable method that
        // can be reached.
        Map<String, Collection<AnalysisVulnerableElement>> found = new HashMap<>();
        found.put(element.getSha1(), new HashSet<>());
        for (VulnerableElement vulnerableElement : element.getElements()) {
            // Elements have the form "Class:method", e.g. "com.x.Parser:parse" gives
            // ["com.x.Parser", "parse"]; text after a second ':' is ignored, and an element
            // without ':' gets no lookup.
            String[] parts = vulnerableElement.getElement().split(":");
            List<AnalysisCodeInvocation> chain = parts.length < 2 ? null : builder.findChain(entryClass, parts[0], parts[1]);
            if (chain != null) {
                // Each chain found becomes one trace tagged with the element's vulnerability.
                AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(element.getVulnerability());
                chain.forEach(trace::add);
                AnalysisVulnerableElement node = new AnalysisVulnerableElement(vulnerableElement.getElement());
                node.getVulnerableTraces().add(trace);
                found.get(element.getSha1()).add(node);
            }
        }
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The result is filled, and reported as built, only when at least one vulnerable method
        // was reached; otherwise an empty result comes back with false.
        boolean built = !found.get(element.getSha1()).isEmpty();
        if (built) {
            result.append(found);
        }
        return new AnalysisResult<>(result, built);
    }

    /**
     * Nothing is left to do: analyze has written paths.json and set the statuses.
     */
    @Override
    protected void runAnalysis(Collection<DependencyInfo> dependencies, Utils utils, Path downloadDirectory, AnalysisVulnerabilityElements vulnerableEntries,
                               GlobalVulnerabilityAnalysisResult result) {
    }

    private static void jdeps(File dotOutput, List<String> arguments) throws IOException {
        // The jdeps binary is taken from the running JVM's java.home, so the JVM must be a JDK
        // that includes it; -verbose:class gives class-level edges, and -filter:none keeps the
        // dependencies inside one archive that jdeps drops by default.
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "jdeps").toString(),
                "-verbose:class", "-filter:none", "-dotoutput", dotOutput.getPath()));
        command.addAll(arguments);
        try {
            // Stderr is merged into stdout and discarded, so a full pipe can never stall jdeps;
            // only the exit code is checked.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IOException("jdeps failed: " + String.join(" ", command));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the IOException is thrown, so callers higher
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("jdeps interrupted", e);
        }
    }
}
