// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling;

/**
 * The aggregators a rule may declare; each name is an AggregatorFactory case.
 */
public enum AggregatorType {
	Max, Min, Avg, Stddev, Variance, Frequency, Completeness, Unique, FrequencyBreakDown, ValidityAggregator,
	RowLevelCompleteness, RowLevelNullCountFrequency, Histogram, DateHistogram, Percentile, NumericOutlier,
	FrequencyOutlier, SemanticTypeAggregator, TableLevelOutlier, TableLevelDuplicateRecords, DataTypeOutlier,
	Malformed, DataTypeDetector, SemanticTypeOutlier, CharacterCategory, RegexFrequency, TextPatternFrequency,
	SemanticTypeFrequencyAggregator, SingleKey, TableLevelKeyStatisticsAggregator
}
