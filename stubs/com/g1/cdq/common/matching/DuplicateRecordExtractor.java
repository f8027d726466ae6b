// Stand-in for CDQ's duplicate matcher of the Spectrum host, written from its caller in this project.
package com.g1.cdq.common.matching;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Groups the rows whose selected columns hold the same values (trimmed, case folded).
 */
public enum DuplicateRecordExtractor {
	INSTANCE;

	/**
	 * @param rows                 the records, column name to value
	 * @param columnToSemanticType the columns to match on, with their semantic types
	 * @return the groups of two or more rows, keyed by the values they share
	 */
	public Map<String, List<Map<String, String>>> getDuplicateRecords(List<Map<String, String>> rows,
			Map<String, String> columnToSemanticType) {
		Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
		for (Map<String, String> row : rows) {
			List<String> key = new ArrayList<>();
			for (String column : new TreeSet<>(columnToSemanticType.keySet())) {
				String value = row.get(column);
				key.add(value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
			}
			if (key.stream().allMatch(String::isEmpty)) {
				continue;
			}
			groups.computeIfAbsent(String.join("|", key), k -> new ArrayList<>()).add(row);
		}
		groups.values().removeIf(group -> group.size() < 2);
		return groups;
	}
}
