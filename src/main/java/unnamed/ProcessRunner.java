/*
 * Runs an external command made of commandPrefix followed by the given arguments, waits for it,
 * and returns its standard output decoded as UTF-8. Subclasses must set commandPrefix before
 * calling run, because the list is copied first and a null prefix cannot be copied. Standard error
 * is buffered in memory so that a nonzero exit code can report it. Any exception inside the try,
 * including that exit-code failure, is rethrown as a RuntimeException that names the command.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.SneakyThrows;

public abstract class ProcessRunner {
    protected List<String> commandPrefix = null;

    protected ProcessRunner() { }

    @SneakyThrows
    protected final String run(final String... args) {
        // The command is the prefix followed by the arguments, each kept whole.
        final List<String>                command  = new ArrayList<>(commandPrefix);
        command.addAll(Arrays.asList(args));
        // The stderr buffer lives only for the try block; its content is read into a string before
        // the block closes it.
        try (final ByteArrayOutputStream stderr = new ByteArrayOutputStream()) {
            final CommandExecutor executor = new CommandExecutor();
            executor.builder.command(CommandExecutor.normalizeArguments(command));
            CommandExecutor.validateStreams(executor.streams, true);
            executor.readOutput = true;
            executor.messageLogger = LogSinks.DEFAULT;

            final CommandExecutor started = executor.redirectError(stderr);
            started.listeners.beforeStart(started);

            // The command can be empty only when both the prefix and the arguments are empty.
            if (started.builder.command().isEmpty()) { throw new IllegalStateException("Command has not been set."); }
            CommandExecutor.validateStreams(started.streams, started.readOutput);
            started.applyEnvironment();

            started.messageLogger.message(CommandExecutor.LOG, "Executing " + started.describeCommand());
            final Process process = started.invokeStart();
            started.messageLogger.message(CommandExecutor.LOG, "Started {}", process);

            // Snapshot of the launched command, its directory and its environment, taken as copies
            // so later changes to the builder do not alter it; exit codes are left null.
            final ProcessSettings settings = new ProcessSettings(
                new ArrayList<>(started.builder.command()),
                started.builder.directory(),
                new LinkedHashMap<>(started.environment),
                null);

            // when the output is read, stdout is captured and also copied to the configured output stream
            StreamHandler streams = started.streams;
            ByteArrayOutputStream stdout = null;
            if (started.readOutput) {
                // This cast requires the configured stream handler to be a PumpingStreamHandler
                // whenever output is read.
                final PumpingStreamHandler pump = (PumpingStreamHandler) started.streams;
                stdout = new ByteArrayOutputStream();
                OutputStream target = stdout;
                final OutputStream configuredOut;
                // If a real output stream was configured, SplitOutputStream writes each byte to
                // both it and the capture buffer, so the caller still sees the output and run can
                // still return it.
                if ((configuredOut = pump.out) != null && !(configuredOut instanceof DiscardingOutputStream)) {
                    target = new SplitOutputStream(configuredOut, target);
                }
                streams = new PumpingStreamHandler(target, pump.err, pump.input);
            }

            // Blocks until the process ends and its streams have been pumped.
            final ExecutionResult result = started.startInternal(process, settings, streams, stdout).waitForResult();

            final String stdoutAsString = result.output().asString("UTF-8");
            final String stderrAsString = stderr.toString("UTF-8");

            // Verify the exit code
            final int exitCode = result.exitCode;
            // A nonzero exit code is turned into an exception whose message holds the code and the
            // captured stderr; the catch below wraps it, so callers get it as the cause.
            if (exitCode != 0) {
                throw new Exception(String.format("Process failed [exit code = %d].%n%s", exitCode, stderrAsString));
            }

            return stdoutAsString;
        } catch (final Exception e) {
            // Wrapping keeps the original exception as the cause and adds the full command list to
            // the message.
            throw new RuntimeException(String.format("Python executor failed for command %s", command), e);
        }
    }
}
