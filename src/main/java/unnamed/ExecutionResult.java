/*
 * Wraps a started process with its stream handler and an optional stdout buffer. waitForResult
 * blocks until the process exits, records the code, and only then stops the handler. asString
 * decodes whatever stdout was captured.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A started process; once waitForResult returns, its exit code and captured output. The result is
 * its own output.
 */
public class ExecutionResult {
    private final Process               process;
    private final StreamHandler         streams;
    private final ByteArrayOutputStream stdout;
    /**
     * 0 until waitForResult sets it.
     */
    int exitCode;

    ExecutionResult(final Process process, final StreamHandler streams, final ByteArrayOutputStream stdout) {
        this.process = process;
        this.streams = streams;
        this.stdout  = stdout;
    }

    public ExecutionResult waitForResult() throws InterruptedException {
        exitCode = process.waitFor();
        streams.stop();
        return this;
    }

    public ExecutionResult output() {
        return this;
    }

    /**
     * The captured stdout; empty when the output was not read.
     */
    public String asString(final String charsetName) throws UnsupportedEncodingException {
        // Throws UnsupportedEncodingException when the charset name is unknown.
        return stdout == null ? "" : stdout.toString(charsetName);
    }
}
