/*
 * An unchecked exception that keeps the cause of a failed parse; PythonParser throws it when
 * running the script or reading its JSON fails.
 */
package unnamed;

/**
 * The syntax tree script rejected a source file.
 */
public class ParseFailure extends RuntimeException {

    public ParseFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
