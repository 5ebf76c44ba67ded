/*
 * Splits the arguments at the first "--" into vulnerable files and NAME@VERSION package pairs,
 * then passes both with the app directory to DependencyResolver.collectFiles. It prints the
 * returned files, then the paths DependencyResolver holds afterwards, each list sorted.
 */
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.DependencyResolver;
import unnamed.DotGraphStore;
import unnamed.StringPair;
import whitesource.analysis.utils.LoggerQueueSingleton;

/**
 * The host's part for JavaScript: APP_DIR VULNERABLE_FILE... -- NAME@VERSION... (absolute paths).
 * Prints the reachable files, then each path.
 */
public class JsExample {
    public static void main(String[] args) throws Exception {
        int dash = List.of(args).indexOf("--");
        // dash < 2 also covers a missing "--" (indexOf gives -1) and a "--" with no vulnerable
        // file before it; for example "app -- a@1" has dash 1 and is rejected.
        if (args.length < 2 || dash < 2) {
            System.err.println("usage: JsExample APP_DIR VULNERABLE_FILE... -- NAME@VERSION...");
            System.exit(2);
        }
        Set<File> vulnerableFiles = new HashSet<>();
        for (int i = 1; i < dash; i++) {
            vulnerableFiles.add(new File(args[i]));
        }
        Set<StringPair> projectFiles = new HashSet<>();
        for (int i = dash + 1; i < args.length; i++) {
            int at = args[i].lastIndexOf('@');
            projectFiles.add(new StringPair(args[i].substring(0, at), args[i].substring(at + 1)));
        }
        Set<File> files = DependencyResolver.collectFiles(args[0], vulnerableFiles, new DotGraphStore(),
            LoggerQueueSingleton.getInstance(), true, projectFiles);
        System.out.println("Reachable files:");
        // Sorting makes the output order independent of HashSet iteration.
        files.stream().map(File::getPath).sorted().forEach(f -> System.out.println("  " + f));
        System.out.println("Paths:");
        // getPaths is static and is read after collectFiles has returned.
        DependencyResolver.getPaths().stream().map(p -> String.join(" -> ", p)).sorted()
            .forEach(p -> System.out.println("  " + p));
    }
}
