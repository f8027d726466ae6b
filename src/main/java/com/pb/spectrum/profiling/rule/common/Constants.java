package com.pb.spectrum.profiling.rule.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Constants {

	/**
	 * Each character category with the terms of a character category field that belong to it.
	 * A term that belongs to no category is a run of special characters.
	 */
	public static final Map<String, List<String>> CHARACTER_CATEGORY_MAP;

	static {
		// Insertion order is kept, so the categories are read as Letters, Digits, Letters and
		// Digits, Whitespace.
		Map<String, List<String>> characterCategories = new LinkedHashMap<>();
		characterCategories.put("Letters", Arrays.asList("Upper Case", "Lower Case", "Mixed Case"));
		characterCategories.put("Digits", Collections.singletonList("Digits"));
		characterCategories.put("Letters and Digits", Collections.singletonList("Alphanumeric"));
		characterCategories.put("Whitespace", Collections.singletonList("Whitespace"));
		// Read-only view; the map cannot be changed once the class is initialized.
		CHARACTER_CATEGORY_MAP = Collections.unmodifiableMap(characterCategories);
	}

	private Constants() {
	}
}
