/*
 * Sends every write and flush to first, then to second; close isn't overridden, so OutputStream's
 * empty close leaves both streams open.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to both streams.
 */
public class SplitOutputStream extends OutputStream {
    private final OutputStream first;
    private final OutputStream second;

    public SplitOutputStream(final OutputStream first, final OutputStream second) {
        this.first  = first;
        this.second = second;
    }

    @Override
    public void write(final int b) throws IOException {
        // If first throws, second never receives the byte.
        first.write(b);
        second.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        first.write(b, off, len);
        second.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        first.flush();
        second.flush();
    }
}
