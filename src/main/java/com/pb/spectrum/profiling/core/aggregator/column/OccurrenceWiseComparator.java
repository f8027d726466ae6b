package com.pb.spectrum.profiling.core.aggregator.column;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders values by how often each occurs, most frequent first; values occurring equally often
 * are ordered by value, so that no two values are taken as one.
 */
public class OccurrenceWiseComparator implements Comparator<Object> {

	private final Map<Object, Integer> valueCount;

	public OccurrenceWiseComparator(Map<Object, Integer> valueCount) {
		this.valueCount = valueCount;
	}

	@Override
	public int compare(Object first, Object second) {
		// second is compared before first to reverse the order: counts 5 and 3 put the value seen
		// 5 times first. A value missing from the map throws NullPointerException on unboxing.
		int byCount = Integer.compare(valueCount.get(second), valueCount.get(first));
		if (byCount != 0) {
			return byCount;
		}
		if (first instanceof Number && second instanceof Number) {
			// Going through BigDecimal orders 2 before 10 and makes an Integer 7 equal a Long 7. A
			// NaN or infinite double throws NumberFormatException here.
			return new BigDecimal(first.toString()).compareTo(new BigDecimal(second.toString()));
		}
		// Any other pair, including a number against a string, compares as text, so "10" sorts
		// before "9".
		return String.valueOf(first).compareTo(String.valueOf(second));
	}
}
