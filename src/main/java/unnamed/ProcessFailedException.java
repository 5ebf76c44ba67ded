/*
 * A ProcessException with the same reason and execution result, adding no state of its own.
 */
package unnamed;

public final class ProcessFailedException extends ProcessException {

    public ProcessFailedException(final String reason, final ExecutionResult result) {
        super(reason, result);
    }
}
