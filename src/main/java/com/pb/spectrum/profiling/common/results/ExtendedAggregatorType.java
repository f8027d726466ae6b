package com.pb.spectrum.profiling.common.results;

/**
 * The table level aggregators; each name is an AggregatorFactory case.
 */
public enum ExtendedAggregatorType {
	Malformed, TableLevelOutlier, TableLevelKeyStatisticsAggregator, TableLevelDuplicateRecords, FrequencyBreakDown,
	RowLevelCompleteness, RowLevelNullCountFrequency;

	/**
	 * Same as name(), so renaming a constant changes the value the factory matches.
	 */
	public String getValue() {
		return name();
	}
}
