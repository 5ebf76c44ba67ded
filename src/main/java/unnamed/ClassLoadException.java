/*
 * Checked exception holding a message and, optionally, the throwable that caused it.
 */
package unnamed;

public class ClassLoadException extends Exception {

    public ClassLoadException(String message) {
        super(message);
    }

    public ClassLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
