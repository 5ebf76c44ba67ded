/*
 * Keeps one static PythonParser and returns it for every language, so all callers share its
 * per-context file cache.
 */
package unnamed;

/**
 * Hands out the one parser of each language, so a file is parsed once.
 */
public final class ParserFactory {
    private static final PythonParser PYTHON = new PythonParser();

    private ParserFactory() { }

    public static PythonParser forLanguage(Language language) {
        return PYTHON;
    }
}
