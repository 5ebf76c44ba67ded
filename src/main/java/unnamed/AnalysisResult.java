/*
 * Immutable pair of a value and a flag, with both types chosen by the caller.
 */
package unnamed;

public class AnalysisResult<V, F> {
    public final V value;
    public final F flag;

    public AnalysisResult(V value, F flag) {
        this.value = value;
        this.flag = flag;
    }
}
