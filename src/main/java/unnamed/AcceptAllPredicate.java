/*
 * Predicate that accepts every string, so nothing is filtered out.
 */
package unnamed;

import java.util.function.Predicate;

public class AcceptAllPredicate implements Predicate<String> {

	@Override
	public boolean test(String input) {
		return true;
	}

}
