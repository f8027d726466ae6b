/*
 * A mutable holder for one statistic: its results and options in insertion order, plus a
 * description, a record count and a value type. The add methods fill it, and values are read back
 * by key or as whole maps. The map getters return the live maps, so a caller that changes them
 * changes this object. The map setters replace the maps outright, which is how Jackson fills them
 * when reading JSON.
 */
package com.pb.spectrum.profiling.common.results;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Results and options keep the class of each value through JSON, so that a statistic read back
 * from its JSON holds the same values.
 */
public class AggregationResultsImpl implements AggregationResults {

	/**
	 * Id.CLASS writes each map value with its class name, so a Long 5 read back stays a Long
	 * rather than turning into an Integer.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	private Map<String, Object> results = new LinkedHashMap<>();

	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
	private Map<String, Object> options = new LinkedHashMap<>();

	private String description;
	private long totalRecordCount;
	/**
	 * Stays the name of java.lang.Object until setType names the type of the values.
	 */
	private String type = Object.class.getName();

	@Override
	public Object getResult(String key) {
		return results.get(key);
	}

	@Override
	public Map<String, Object> getResults() {
		return results;
	}

	/**
	 * From here on, the caller's map is the one used. A null map makes the add and get methods
	 * throw NullPointerException.
	 */
	public void setResults(Map<String, Object> results) {
		this.results = results;
	}

	@Override
	public void addResult(String key, Object value) {
		results.put(key, value);
	}

	@Override
	public void addResults(Map<String, ?> results) {
		// Keys already present take the new values.
		this.results.putAll(results);
	}

	@Override
	public Object getOptions(String key) {
		return options.get(key);
	}

	@Override
	public Map<String, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

	@Override
	public void addOption(String key, Object value) {
		options.put(key, value);
	}

	@Override
	public void addOptions(Map<String, ?> options) {
		this.options.putAll(options);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public long getTotalRecordCount() {
		return totalRecordCount;
	}

	@Override
	public void setTotalRecordCount(long totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}
}
