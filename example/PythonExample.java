/*
 * Checks for exactly two arguments, then passes the project directory and entry file to
 * PythonAnalyzer.analyze and prints each element of its result on its own line.
 */
import java.io.File;

import unnamed.PythonAnalyzer;

/**
 * The host's part for the Python analysis: prints the call edges of a project, one "caller -> callee"
 * a line. Run from example/ (see run.sh) with absolute paths: PROJECT_DIR ENTRY_FILE.
 */
public class PythonExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PythonExample PROJECT_DIR ENTRY_FILE");
            System.exit(2);
        }
        PythonAnalyzer.analyze(new File(args[0]), new File(args[1])).forEach(System.out::println);
    }
}
