/*
 * True for null or "", false for whitespace-only text such as " ".
 */
package unnamed;

public final class StringChecks {
    private StringChecks() { }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
