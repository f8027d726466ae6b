package com.pb.spectrum.profiling.common.results;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A statistic shown as a grid: the column labels, one row of values a line, header values above the grid,
 * the values grouped by the value they are shown under, and the number of outliers the grid counts.
 */
public class TabularStatsResults {

	private String[] gridLabels;
	/**
	 * Each array is one grid row whose entries line up by position with gridLabels.
	 */
	private List<Object[]> values = new ArrayList<>();
	/**
	 * LinkedHashMaps keep headers and grouped values in the order they were first added.
	 */
	private Map<String, Object> headers = new LinkedHashMap<>();
	private Map<String, Object> groupedValues = new LinkedHashMap<>();
	private long totalOutlierCount;

	public String[] getGridLabels() {
		return gridLabels;
	}

	public void setGridLabels(String[] gridLabels) {
		this.gridLabels = gridLabels;
	}

	public List<Object[]> getValues() {
		return values;
	}

	public void setValues(List<Object[]> values) {
		this.values = values;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	/**
	 * A label added twice keeps its first position and takes the last value.
	 */
	public void addHeader(String label, Object value) {
		headers.put(label, value);
	}

	public Map<String, Object> getGroupedValues() {
		return groupedValues;
	}

	/**
	 * A key already present takes the new value.
	 */
	public void addValues(Map<String, ?> groupedValues) {
		this.groupedValues.putAll(groupedValues);
	}

	public long getTotalOutlierCount() {
		return totalOutlierCount;
	}

	public void setTotalOutlierCount(long totalOutlierCount) {
		this.totalOutlierCount = totalOutlierCount;
	}
}
