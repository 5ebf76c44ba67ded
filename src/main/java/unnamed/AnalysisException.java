/*
 * Checked error of an analysis, for example a class graph walk that timed out.
 */
package unnamed;

public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(String message, Throwable cause) {
        super(message, cause);
    }
}
