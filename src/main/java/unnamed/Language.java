/*
 * The languages that ParserFactory serves; Python is the only one.
 */
package unnamed;

public enum Language {
    Python
}
