// Stand-in for the Spectrum host API (dataflow stage), written from its callers in this project.
package com.g1.dcg.stage;

import java.util.HashMap;
import java.util.Map;

/**
 * One record of a dataflow: field name to value.
 */
public class DataMap {

	private final Map<String, Object> values;

	public DataMap(Map<String, Object> values) {
		this.values = new HashMap<>(values);
	}

	public Object get(String fieldName) {
		return values.get(fieldName);
	}
}
