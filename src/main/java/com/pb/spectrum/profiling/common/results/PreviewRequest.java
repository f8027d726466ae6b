package com.pb.spectrum.profiling.common.results;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request for the records behind a value of a statistic: the statistic (its aggregator type, name and options),
 * the store field and value (or values) to look for, the fields to return and the page from (inclusive) to (exclusive).
 */
public class PreviewRequest {

	private String aggregatorType;
	private String statsName;
	private String previewFor;
	private String fieldName;
	private String value;
	private List<String> values;
	/**
	 * Empty rather than null when no value type is given.
	 */
	private String valueType = "";
	private List<String> requiredFields = new ArrayList<>();
	private Map<String, Object> statisticsOptions = new HashMap<>();
	private IndexConfiguration indexConfiguration;
	/**
	 * from is inclusive and to is exclusive. Both are 0 by default, which
	 * ProfilingUtil.checkAndUpdateFromAndToValue turns into 0 to 100.
	 */
	private int from;
	private int to;

	public String getAggregatorType() {
		return aggregatorType;
	}

	public void setAggregatorType(String aggregatorType) {
		this.aggregatorType = aggregatorType;
	}

	public String getStatsName() {
		return statsName;
	}

	public void setStatsName(String statsName) {
		this.statsName = statsName;
	}

	public String getPreviewFor() {
		return previewFor;
	}

	public void setPreviewFor(String previewFor) {
		this.previewFor = previewFor;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public List<String> getRequiredFields() {
		return requiredFields;
	}

	/** The fields each record of the preview holds; none (null or empty) returns every field. */
	public void setRequiredFields(List<String> requiredFields) {
		// Null becomes a new empty list, so getRequiredFields never returns null.
		this.requiredFields = requiredFields == null ? new ArrayList<>() : requiredFields;
	}

	public Map<String, Object> getStatisticsOptions() {
		return statisticsOptions;
	}

	public void setStatisticsOptions(Map<String, Object> statisticsOptions) {
		// Unlike setRequiredFields, a null map is kept as given.
		this.statisticsOptions = statisticsOptions;
	}

	public IndexConfiguration getIndexConfiguration() {
		return indexConfiguration;
	}

	public void setIndexConfiguration(IndexConfiguration indexConfiguration) {
		this.indexConfiguration = indexConfiguration;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getTo() {
		return to;
	}

	public void setTo(int to) {
		this.to = to;
	}

	/**
	 * The profiling store index the preview reads.
	 */
	public static class IndexConfiguration {

		private final String indexName;

		public IndexConfiguration(String indexName) {
			this.indexName = indexName;
		}

		public String getIndexName() {
			return indexName;
		}
	}
}
