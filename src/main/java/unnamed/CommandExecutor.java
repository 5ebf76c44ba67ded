/*
 * Configures and starts one external process around a ProcessBuilder, an environment map and a
 * StreamHandler. By default the handler pumps stdout and stderr into discarding streams.
 * applyEnvironment must run before invokeStart, because ProcessBuilder reads its environment when
 * it starts. startInternal then logs the command, starts the handler on the process and wraps both
 * in an ExecutionResult.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Runs one command on the JDK's ProcessBuilder, pumping its streams through a StreamHandler.
 */
public class CommandExecutor {
    static final System.Logger LOG = System.getLogger(CommandExecutor.class.getName());

    /**
     * Told before the process starts.
     */
    public interface Listener {
        /**
         * Does nothing unless overridden.
         */
        default void beforeStart(final CommandExecutor executor) { }
    }

    final ProcessBuilder      builder       = new ProcessBuilder();
    /**
     * The default handler discards both output streams and has no input.
     */
    StreamHandler             streams       = new PumpingStreamHandler(new DiscardingOutputStream(), new DiscardingOutputStream(), null);
    boolean                   readOutput;
    LogSinks                  messageLogger = LogSinks.DEFAULT;
    final Listener            listeners     = new Listener() { };
    final Map<String, String> environment   = new LinkedHashMap<>();

    /**
     * Drops empty arguments.
     */
    static List<String> normalizeArguments(final List<String> arguments) {
        // Only empty strings are dropped; for example, ["ls", "", "-l"] gives ["ls", "-l"], while
        // " " is kept.
        return arguments.stream().filter(argument -> !argument.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Reading the output needs the pumping handler, which exposes the configured streams.
     */
    static void validateStreams(final StreamHandler streams, final boolean readOutput) {
        // With readOutput set, any handler other than the pumping one throws.
        if (readOutput && !(streams instanceof PumpingStreamHandler)) {
            throw new IllegalStateException("Reading the output needs a PumpingStreamHandler");
        }
    }

    /**
     * The same executor, its stderr now copied to the given stream.
     */
    CommandExecutor redirectError(final OutputStream err) {
        // The cast throws ClassCastException when the handler is not pumping. The new handler
        // keeps the old stdout and input and changes only stderr; this is returned for chaining.
        final PumpingStreamHandler pump = (PumpingStreamHandler) streams;
        streams = new PumpingStreamHandler(pump.out, err, pump.input);
        return this;
    }

    void applyEnvironment() {
        // putAll adds to or overrides the environment inherited from the current process; nothing
        // is removed from it.
        builder.environment().putAll(environment);
    }

    String describeCommand() {
        // Arguments are joined with single spaces and no quoting, so an argument that contains a
        // space cannot be told apart.
        return String.join(" ", builder.command());
    }

    Process invokeStart() throws IOException {
        return builder.start();
    }

    ExecutionResult startInternal(final Process process, final ProcessSettings settings, final StreamHandler handler,
                                  final ByteArrayOutputStream stdout) {
        messageLogger.message(LOG, "Running {} in {}", settings.command, settings.directory);
        // The handler begins handling the process streams; ExecutionResult.waitForResult stops it
        // after the process exits.
        handler.start(process);
        return new ExecutionResult(process, handler, stdout);
    }
}
