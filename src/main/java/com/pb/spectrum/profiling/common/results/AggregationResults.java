package com.pb.spectrum.profiling.common.results;

import java.util.Map;

/**
 * The results of an aggregator: each value of the statistic with its figure, the options the statistic
 * was computed and is shown with, a description, the number of records it covers and the type of its values.
 */
public interface AggregationResults {

	Object getResult(String key);

	Map<String, Object> getResults();

	void addResult(String key, Object value);

	void addResults(Map<String, ?> results);

	/**
	 * The getter for one option shares its name with the getter for the whole map.
	 */
	Object getOptions(String key);

	Map<String, Object> getOptions();

	void addOption(String key, Object value);

	void addOptions(Map<String, ?> options);

	String getDescription();

	void setDescription(String description);

	/**
	 * The number of records the statistic covers, not the number of results.
	 */
	long getTotalRecordCount();

	void setTotalRecordCount(long totalRecordCount);

	/**
	 * Class name of the result values.
	 */
	String getType();

	void setType(String type);
}
