/*
 * Combines a filter built from an optional integer bound, a set of string keys and a condition
 * expression under OR and AND. An unbounded filter holds Integer.MAX_VALUE as its bound. OR merges
 * keys only when both bounds match; otherwise it resets to the fallback condition, dropping keys
 * and bound. AND intersects keys on equal bounds or adopts the smaller bound with its keys, then
 * joins the expressions with the matching operator.
 */
package JalvaNix;

import java.util.Enumeration;
import java.util.HashMap;

class KeyFilter {
	private static final String[] emptyKeys = new String[0];
	public boolean bounded;
	public int bound;
	public Expression expression;
	private HashMap<String, String> keys;

	public static KeyFilter ofExpression(Expression expression) {
		KeyFilter filter = new KeyFilter();
		filter.bounded = false;
		filter.bound = Integer.MAX_VALUE;
		filter.expression = expression;
		return filter;
	}

	public static KeyFilter ofBound(int bound) {
		KeyFilter filter = new KeyFilter();
		filter.bounded = true;
		filter.bound = bound;
		return filter;
	}

	public static KeyFilter ofExclusiveBound(int bound) {
		KeyFilter filter = new KeyFilter();
		filter.bounded = true;
		// An exclusive bound of 10 is stored as 9, so it compares equal to an inclusive bound of 9
		// in or and and.
		filter.bound = bound - 1;
		return filter;
	}

	public void addKey(String key) {
		if (keys == null) keys = new HashMap<String, String>();
		// The map serves as a set, so adding a duplicate key leaves one entry.
		keys.put(key, key);
	}

	public String[] getKeys() {
		if (keys == null) return emptyKeys;
		return StringUtil.sortedKeys(keys, true);
	}

	private void reset(SqlCondition expression) {
		bounded = false;
		bound = Integer.MAX_VALUE;
		this.expression = expression;
		keys = null;
	}

	private void combine(KeyFilter filter, LogicalOperator logicalOperator) {
		// When either side has no expression, the other is kept as is, so no compound condition is
		// built around null.
		if (expression == null) expression = filter.expression;
		else if (filter.expression != null)
			expression = new CompoundCondition(
					expression,
					logicalOperator,
					filter.expression);
	}

	// Keys are merged only when both filters are bounded by the same bound; otherwise the filter falls back to the given condition.
	public void or(KeyFilter filter, CompoundCondition fallbackCondition) {
		if (bounded && filter.bounded && (bound == filter.bound)) {
			for (@SuppressWarnings("unchecked")
			Enumeration<String> enumeration = StringUtil.keys(filter.keys); enumeration.hasMoreElements();)
				addKey(enumeration.nextElement());
			combine(filter, LogicalOperator.Or);
		}
		else reset(fallbackCondition);
	}

	// Keys are intersected when both bounds are equal; otherwise the tighter bound wins.
	public void and(KeyFilter filter, CompoundCondition fallbackCondition) {
		if (!bounded && !filter.bounded)
			reset(fallbackCondition);
		else {
			if (bounded && filter.bounded && (bound == filter.bound)) {
				// When this filter has no keys, getKeys yields an empty array and the loop does
				// nothing, so keys is never touched while null.
				String keyArray[] = getKeys();
				for (int i = 0; i < keyArray.length; i++)
					if (filter.keys == null || !filter.keys.containsKey(keyArray[i]))
						keys.remove(keyArray[i]);
			}
			else if (filter.bound < bound) {
				// Since unbounded filters hold Integer.MAX_VALUE, an unbounded filter ANDed with
				// one bounded at 5 takes bound 5 and that filter's keys.
				bounded = filter.bounded;
				bound = filter.bound;
				// The map is shared by reference, so later addKey calls on either filter change
				// both.
				keys = filter.keys;
			}
			combine(filter, LogicalOperator.And);
		}
	}
}
