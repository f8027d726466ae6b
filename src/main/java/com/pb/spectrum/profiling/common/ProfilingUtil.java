package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.results.PreviewRequest;

public final class ProfilingUtil {

	/** Number of records a preview page holds when the request sets no end */
	public static final int DEFAULT_PREVIEW_SIZE = 100;

	/** The profiling store returns no record past this position (index.max_result_window) */
	public static final int MAX_PREVIEW_POSITION = 10000;

	private ProfilingUtil() {
	}

	/**
	 * Example: rule "Keys" with aggregator "Unique" gives "Keys_Unique".
	 */
	public static String getStatsID(String ruleName, String aggregatorName) {
		return ruleName + "_" + aggregatorName;
	}

	/**
	 * Name of the profiling store field that holds an output field of a rule run on a column.
	 */
	public static String getESFieldNameForRuleOpField(String runID, String columnName, String ruleName, String ruleOpFieldName) {
		return runID + "_" + columnName + "_" + ruleName + "_" + ruleOpFieldName;
	}

	/**
	 * Starts a preview page at 0 at the earliest, gives it the default size when it has no end after its start,
	 * and ends it within the records the profiling store returns.
	 */
	public static void checkAndUpdateFromAndToValue(PreviewRequest previewRequest) {
		if (previewRequest.getFrom() < 0) {
			previewRequest.setFrom(0);
		}
		// A page whose end is at or before its start, including the default end of 0, gets the
		// default size: from 20 and to 5 become from 20 and to 120.
		if (previewRequest.getTo() <= previewRequest.getFrom()) {
			previewRequest.setTo(previewRequest.getFrom() + DEFAULT_PREVIEW_SIZE);
		}
		// Clamped after the default size is applied, so from 9950 gets to 10000, not 10050. A
		// start at or past 10000 leaves the page empty.
		if (previewRequest.getTo() > MAX_PREVIEW_POSITION) {
			previewRequest.setTo(MAX_PREVIEW_POSITION);
		}
	}
}
