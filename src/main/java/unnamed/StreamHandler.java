/*
 * PumpingStreamHandler implements this; stop is called after start.
 */
package unnamed;

/**
 * Connects a started process's streams and waits for them to finish.
 */
public interface StreamHandler {

    void start(Process process);

    void stop() throws InterruptedException;
}
