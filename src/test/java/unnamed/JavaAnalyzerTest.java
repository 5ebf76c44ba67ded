/*
 * Compiles a small library jar and application with the system Java compiler once for all tests,
 * then runs JavaAnalyzer at rough and deep levels and checks the reachability status of each
 * vulnerability and the traces written to paths.json. The static temp dir, jar and app paths are
 * shared by every test, and analyze always writes to the same out folder, so traces() reads the
 * output of the latest analyze call. One test instead checks that DotGraphStore merges an incoming
 * .dot graph into the loaded graph with the same file name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult.Status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

class JavaAnalyzerTest {
    @TempDir
    static Path dir;
    static String jar;
    static String app;

    /**
     * lib.jar: Vuln (bad, safe), Helper calls Vuln.bad, Unused, VulnParser implements Parser;
     * app: A calls Vuln.bad, B calls C, C calls Helper, D calls nothing, E calls Parser.parse on a VulnParser
     */
    @BeforeAll
    static void buildApplication() throws IOException {
        Path lib = compile("lib", null,
                "package lib; public class Vuln { public static void bad() {} public static void safe() {} }",
                "package lib; public class Helper { public static void help() {\n Vuln.bad(); } }",
                "package lib; public class Unused { public static void x() {} }",
                "package lib; public interface Parser { Object parse(String s); }",
                "package lib; public class VulnParser implements Parser { public Object parse(String s) {\n return s; } }");
        jar = dir.resolve("lib.jar").toString();
        // Only the files directly under out/lib go in, as lib/<name>; listFiles is not recursive,
        // which is enough because every compiled class lands in that one folder.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(Path.of(jar)))) {
            for (File c : lib.resolve("lib").toFile().listFiles()) {
                out.putNextEntry(new ZipEntry("lib/" + c.getName()));
                out.write(Files.readAllBytes(c.toPath()));
            }
        }
        // app is compiled against the jar, so its classes reach lib only through the jar.
        app = compile("app", jar,
                "package app; public class A { public void run() {\n lib.Vuln.bad(); } }",
                "package app; public class B { public void run() {\n new C().go(); } }",
                "package app; public class C { public void go() {\n lib.Helper.help(); } }",
                "package app; public class D { public void run() { } }",
                "package app; public class E { public Object go(String s) {\n lib.Parser p = new lib.VulnParser();\n return p.parse(s); } }").toString();
    }

    /**
     * Writes each source under name-src as <class>.java and compiles them all into name; -g keeps
     * line numbers in the class files, and a non-zero javac result fails the assertion and so the
     * whole setup.
     */
    static Path compile(String name, String classpath, String... sources) throws IOException {
        Path src = Files.createDirectories(dir.resolve(name + "-src"));
        Path out = Files.createDirectories(dir.resolve(name));
        List<String> args = new ArrayList<>(Arrays.asList("-g", "-d", out.toString()));
        if (classpath != null) args.addAll(Arrays.asList("-cp", classpath));
        for (String source : sources) {
            // The leading greedy (?s).* makes this keep the word after the last "public class" or
            // "public interface" in the text. For "package lib; public class Vuln { ... }" it
            // gives Vuln, and javac needs that as the file name of a public class.
            String cls = source.replaceAll("(?s).*public (?:class|interface) (\\w+).*", "$1");
            Path file = src.resolve(cls + ".java");
            Files.writeString(file, source);
            args.add(file.toString());
        }
        // Null streams make javac use System.in, out and err; a result of 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    /** runs the analyser as the host does; returns the statuses, paths.json in "out" */
    static Map<String, Map<String, Status>> analyze(AnalysisLevel level, String vulnerability, String... elements) throws Exception {
        // The one dependency is the jar under the key "sha". The same key indexes the vulnerable
        // elements and the returned statuses, as statuses.get("sha") in the tests shows.
        List<DependencyInfo> dependencies = Collections.singletonList(new DependencyInfo(jar, "sha"));
        List<VulnerableElement> vulnerable = new ArrayList<>();
        // Each element is written Class:method, for example lib.Vuln:bad.
        Arrays.stream(elements).forEach(e -> vulnerable.add(new VulnerableElement(e)));
        AnalysisVulnerabilityElements all = new AnalysisVulnerabilityElements();
        all.getSha1ToElements().put("sha", new ArrayList<>(List.of(new AnalysisLibVulnerableElement("sha", vulnerability, "lib.jar", vulnerable))));
        AnalysisContext context = new AnalysisContext();
        context.outputDir = dir.resolve("out").toString();
        context.analysisLevel = level;
        JavaAnalyzer analyzer = new JavaAnalyzer(context, new AnalysisConfig());
        analyzer.recordElements(all);
        // flag maps the dependency key, then the vulnerability id, to its status.
        return analyzer.analyze(dependencies, app, all, new ClasspathSettings(), dependencies, new Utils()).flag;
    }

    /** each trace of paths.json as "element@line" frames, in file order */
    static Set<List<String>> traces() throws IOException {
        Set<List<String>> traces = new HashSet<>();
        JsonElement json = JsonParser.parseString(Files.readString(dir.resolve("out/paths.json")));
        JsonArray elements = json.getAsJsonObject().getAsJsonObject("vulnerableElements").getAsJsonArray("sha");
        // A missing "sha" array becomes an empty one, so a not-reachable run yields an empty set
        // instead of throwing.
        for (JsonElement element : elements == null ? new JsonArray() : elements) {
            for (JsonElement trace : element.getAsJsonObject().getAsJsonArray("vulnerableTraces")) {
                List<String> frames = new ArrayList<>();
                trace.getAsJsonObject().getAsJsonArray("invocations").forEach(i ->
                        frames.add(i.getAsJsonObject().get("element").getAsString() + "@" + i.getAsJsonObject().get("line").getAsInt()));
                // Collected into a set, so the order of traces and any duplicates are ignored,
                // while the order of frames within a trace still counts.
                traces.add(frames);
            }
        }
        return traces;
    }

    @Test
    void roughLevelTracesEachReachingClassToTheVulnerableClass() throws Exception {
        // At rough level each trace runs from the vulnerable class outward through its calling
        // classes. A calls Vuln directly, C reaches it via Helper, and B reaches it via C, so B's
        // trace extends C's. D and E reach no Vuln code and so have no trace.
        Map<String, Map<String, Status>> statuses = analyze(AnalysisLevel.RoughAnalysis, "CVE-1", "lib.Vuln:bad");

        assertEquals(Status.REACHABLE, statuses.get("sha").get("CVE-1"));
        assertEquals(Set.of(
                List.of("lib.Vuln@-1", "app.A@-1"),
                List.of("lib.Vuln@-1", "lib.Helper@-1", "app.C@-1"),
                List.of("lib.Vuln@-1", "lib.Helper@-1", "app.C@-1", "app.B@-1")), traces());
        // Besides paths.json, a rough run must leave these two reports in out.
        for (String output : new String[] {"paths.json", "ImpreciseReachableEntities.json", "vulnerableEntities.json"}) {
            assertTrue(Files.exists(dir.resolve("out").resolve(output)));
        }
    }

    @Test
    void classNoApplicationClassReachesIsNotReachable() throws Exception {
        // Unused is in the jar, but no app class calls into it, so the status is NOT_REACHABLE and
        // no trace is written.
        Map<String, Map<String, Status>> statuses = analyze(AnalysisLevel.RoughAnalysis, "CVE-2", "lib.Unused:x");

        assertEquals(Status.NOT_REACHABLE, statuses.get("sha").get("CVE-2"));
        assertEquals(Set.of(), traces());
    }

    @Test
    void deepLevelFindsTheMethodChainWithLines() throws Exception {
        Map<String, Map<String, Status>> statuses = analyze(AnalysisLevel.DeepAnalysis, "CVE-1", "lib.Vuln:bad");

        assertEquals(Status.REACHABLE, statuses.get("sha").get("CVE-1"));
        // the nearest entry class builds first
        assertEquals(Set.of(List.of("app.A:run@2", "lib.Vuln:bad@1")), traces());

        // a call through an interface reaches the method of the class implementing it
        statuses = analyze(AnalysisLevel.DeepAnalysis, "CVE-4", "lib.VulnParser:parse");
        assertEquals(Status.REACHABLE, statuses.get("sha").get("CVE-4"));
        assertEquals(Set.of(List.of("app.E:go@3", "lib.VulnParser:parse@2")), traces());
    }

    @Test
    void aGraphMergesIntoTheStoredGraphOfTheSameFileName() throws Exception {
        // Five graphs whose names share "app" are loaded, so the merge must choose app.dot by its
        // exact file name.
        Path stored = Files.createDirectories(dir.resolve("stored"));
        Path incoming = Files.createDirectories(dir.resolve("incoming"));
        DotGraphStore store = new DotGraphStore();
        for (String name : new String[] {"app", "webapp", "myapp", "oldapp", "newapp"}) {
            Files.writeString(stored.resolve(name + ".dot"), "digraph \"" + name + "\" {\n}\n");
            store.loadGraph(stored.resolve(name + ".dot").toString());
        }
        Files.writeString(incoming.resolve("app.dot"), "digraph \"app\" {\n\"app.A\" -> \"lib.Vuln\";\n}\n");
        // The filter accepts every incoming dot file.
        store.updateDots(incoming.toString(), dot -> true);

        assertTrue(Files.readString(stored.resolve("app.dot")).contains("app.A"));
    }

    @Test
    void deepLevelLeavesAnUncalledMethodOfAReachedClassNotReachable() throws Exception {
        // Vuln itself is reached through bad, but nothing calls safe, so the deep level reports it
        // NOT_REACHABLE with no trace.
        Map<String, Map<String, Status>> statuses = analyze(AnalysisLevel.DeepAnalysis, "CVE-3", "lib.Vuln:safe");

        assertEquals(Status.NOT_REACHABLE, statuses.get("sha").get("CVE-3"));
        assertEquals(Set.of(), traces());
    }
}
