/*
 * Implements StreamHandler with one daemon copying thread per stream: the process's stdout goes to
 * out, its stderr to err, and input, when given, goes into its stdin. start is called once the
 * process is running; stop joins every thread, so it returns only after all output has been
 * copied. The pumps list is filled by start and read by stop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the process's stdout to out and stderr to err, each on its own thread, and feeds input
 * (when given) to the process's stdin.
 */
public class PumpingStreamHandler implements StreamHandler {
    /**
     * A null out or err is replaced by a DiscardingOutputStream in pump, so that pipe is still
     * read and the process can't stall on it.
     */
    final OutputStream out;
    final OutputStream err;
    final InputStream  input;
    private final List<Thread> pumps = new ArrayList<>();

    public PumpingStreamHandler(final OutputStream out, final OutputStream err, final InputStream input) {
        this.out   = out;
        this.err   = err;
        this.input = input;
    }

    @Override
    public void start(final Process process) {
        pump(process.getInputStream(), out, false);
        pump(process.getErrorStream(), err, false);
        if (input != null) {
            // closeTarget is true only here: closing stdin after the copy tells the process its
            // input has ended, while out and err stay open for their owner.
            pump(input, process.getOutputStream(), true);
        } else {
            // Without input, stdin is closed at once, so a process that reads it sees end-of-file
            // instead of waiting.
            closeQuietly(process.getOutputStream());
        }
    }

    @Override
    public void stop() throws InterruptedException {
        for (final Thread pump : pumps) {
            // Each join waits until its source reaches end-of-stream or fails, so stop can block
            // for as long as the process keeps its pipes open.
            pump.join();
        }
    }

    private void pump(final InputStream from, final OutputStream to, final boolean closeTarget) {
        final Thread pump = new Thread(() -> {
            try {
                // transferTo copies until end of stream; an IOException ends the copy early, and
                // an output stream that needs closing is then left open.
                from.transferTo(to == null ? new DiscardingOutputStream() : to);
                if (closeTarget) to.close();
            } catch (final IOException ignored) {
                // the process closed its end
            }
        });
        // Daemon threads don't keep the JVM alive if a pump is still running at exit.
        pump.setDaemon(true);
        pump.start();
        pumps.add(pump);
    }

    private static void closeQuietly(final OutputStream stream) {
        try {
            stream.close();
        } catch (final IOException ignored) {
            // nothing left to write
        }
    }
}
