/*
 * A single-constant enum that fills "{}" placeholders in order and logs the text at DEBUG.
 */
package unnamed;

import java.util.regex.Matcher;

/**
 * Where the executor's messages go; "{}" in a message is replaced by the next argument.
 */
public enum LogSinks {
    DEFAULT;

    public void message(final System.Logger log, final String format, final Object... arguments) {
        String text = format;
        for (final Object argument : arguments) {
            // Each argument replaces the leftmost "{}" still present, e.g. "{} of {}" with 3 and 5
            // gives "3 of 5"; quoteReplacement keeps '$' and '\' literal, and extra arguments
            // change nothing.
            text = text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(argument)));
        }
        log.log(System.Logger.Level.DEBUG, text);
    }
}
