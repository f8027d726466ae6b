/*
 * Carries one page of preview records back to the caller, together with the statistic, the column
 * and the value (with its type) the records were found for, and the page bounds. It is a plain
 * bean filled through its setters.
 */
package com.pb.spectrum.profiling.common.results;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of the records behind a value of a statistic.
 */
public class PreviewResults {

	private String statsName;
	private String previewFor;
	private String valueForWhichPreviewHasBeenGenerated;
	private String valueTypeForWhichPreviewHasBeenGenerated;
	/**
	 * Starts empty so that addResults can append. getResults returns the live list, and setResults
	 * replaces it.
	 */
	private List<Map<String, Object>> results = new ArrayList<>();
	private int from;
	private int to;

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

	public String getValueForWhichPreviewHasBeenGenerated() {
		return valueForWhichPreviewHasBeenGenerated;
	}

	public void setValueForWhichPreviewHasBeenGenerated(String value) {
		this.valueForWhichPreviewHasBeenGenerated = value;
	}

	public String getValueTypeForWhichPreviewHasBeenGenerated() {
		return valueTypeForWhichPreviewHasBeenGenerated;
	}

	public void setValueTypeForWhichPreviewHasBeenGenerated(String valueType) {
		this.valueTypeForWhichPreviewHasBeenGenerated = valueType;
	}

	public List<Map<String, Object>> getResults() {
		return results;
	}

	public void setResults(List<Map<String, Object>> results) {
		this.results = results;
	}

	/**
	 * Appends to whatever list is current, so it needs setResults to have left a non-null,
	 * modifiable list.
	 */
	public void addResults(List<Map<String, Object>> results) {
		this.results.addAll(results);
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
}
