/*
 * An output stream whose writes do nothing, used as the default sink for a process's stdout and
 * stderr.
 */
package unnamed;

import java.io.OutputStream;

/**
 * Drops everything written to it.
 */
public class DiscardingOutputStream extends OutputStream {

    @Override
    public void write(final int b) { }

    @Override
    public void write(final byte[] b, final int off, final int len) { }
}
