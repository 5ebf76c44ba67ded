/*
 * A fixed set of error codes, identified by name alone.
 */
package unnamed;

/**
 * Codes of the errors reported to the host's logger.
 */
public enum ErrorCode {
    EUA110, EUA115, EUA160
}
