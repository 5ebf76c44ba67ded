/*
 * Checked error of call graph work, with a message and optionally a cause.
 */
package unnamed;

public class CallGraphException extends Exception {

    public CallGraphException(String message) {
        super(message);
    }

    public CallGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
