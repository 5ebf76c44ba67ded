/*
 * Hashes the given jar with SHA-1, wraps it as the only dependency, and attaches to that hash one
 * vulnerable-library entry that names the vulnerability and the listed elements. It then builds an
 * analysis context from the output directory and level. A JavaAnalyzer records the elements and
 * runs the analysis over the application classes directory. Finally it prints the paths.json file
 * found in the output directory, followed by the result's flag.
 */
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.whitesource.agent.api.model.DependencyInfo;

import unnamed.AnalysisConfig;
import unnamed.AnalysisContext;
import unnamed.AnalysisLevel;
import unnamed.AnalysisResult;
import unnamed.ClasspathSettings;
import unnamed.JavaAnalyzer;
import whitesource.analysis.utils.Utils;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Does the host's part of the Java analysis:
 * APP_CLASSES_DIR OUTPUT_DIR rough|deep JAR VULNERABILITY ELEMENT...
 */
public class JavaExample {
    public static void main(String[] args) throws Exception {
        String jar = args[3];
        // The digest is read as an unsigned BigInteger (signum 1) and printed as 40 zero-padded
        // hex digits, so a digest whose first byte is 0x00 still shows its leading zeros.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(jar)))));
        List<DependencyInfo> dependencies = Collections.singletonList(new DependencyInfo(jar, sha1));

        List<VulnerableElement> elements = new ArrayList<>();
        // Every argument from index 5 on becomes one vulnerable element, so with exactly five
        // arguments the list stays empty.
        Arrays.stream(args, 5, args.length).forEach(element -> elements.add(new VulnerableElement(element)));
        AnalysisVulnerabilityElements vulnerable = new AnalysisVulnerabilityElements();
        // The entry is keyed by the same hex hash as the DependencyInfo, which ties the
        // vulnerability to this jar; the list is a mutable ArrayList, not the immutable singleton
        // list.
        vulnerable.getSha1ToElements().put(sha1, new ArrayList<>(Collections.singletonList(
                new AnalysisLibVulnerableElement(sha1, args[4], new File(jar).getName(), elements))));

        AnalysisContext context = new AnalysisContext();
        context.outputDir = args[1];
        // Any level word other than exactly "deep", including "Deep", selects rough analysis.
        context.analysisLevel = "deep".equals(args[2]) ? AnalysisLevel.DeepAnalysis : AnalysisLevel.RoughAnalysis;
        JavaAnalyzer analyzer = new JavaAnalyzer(context, new AnalysisConfig());
        analyzer.recordElements(vulnerable);
        // The same single-entry list is passed in both dependency positions.
        AnalysisResult<?, ?> result = analyzer.analyze(dependencies, args[0], vulnerable, new ClasspathSettings(), dependencies, new Utils());

        // Files.readAllBytes throws an IOException if paths.json is absent from the output
        // directory.
        System.out.println(new String(Files.readAllBytes(Paths.get(args[1], "paths.json"))));
        System.out.println("statuses: " + result.flag);
    }
}
