/*
 * Unchecked exception that carries a failure reason together with the execution result it was
 * raised for.
 */
package unnamed;

public class ProcessException extends RuntimeException {

    private final ExecutionResult result;

    public ProcessException(final String reason, final ExecutionResult result) {
        super(reason);
        this.result = result;
    }
}
