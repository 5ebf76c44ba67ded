/*
 * Has no members and a private constructor, so only its class object can be used.
 */
package unnamed;

/**
 * The source named in the Java analysers' log lines.
 */
public final class LogSource {
    private LogSource() { }
}
