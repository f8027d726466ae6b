/*
 * Turns a type name string into a new Aggregator instance, so callers can choose which statistic
 * strategy runs from configuration text alone. The single static method switches on the exact name
 * and builds the matching class with its no-argument constructor. Nothing is cached or shared, so
 * each call returns a separate object and no state carries over between calls. The returned object
 * then computes its statistic through getResults with an AggregatorConfiguration. An unrecognised
 * name ends in a ProfilingException instead of a null result.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.core.aggregator.column.CompletenessAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.DataTypeDetector;
import com.pb.spectrum.profiling.core.aggregator.column.DataTypeOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.DateHistogramAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.FrequencyOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.NumericOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.SemanticTypeFrequencyAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.SemanticTypeOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.SingleKeyAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.AvgAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.HistogramAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.MaxAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.MinAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.PercentileAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.StdDevAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.UniqueAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.VarianceAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.string.CharacterCategoryAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.string.FrequencyAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.string.MalformedAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.string.RegexFrequencyAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.string.TextPatternFrequency;
import com.pb.spectrum.profiling.core.aggregator.column.string.ValidityAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.FrequencyBreakDownAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.RowLevelCompletenessAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.RowLevelNullCountFrequencyAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.TableLevelDuplicateRecordsAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.TableLevelKeyAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.TableLevelOutlierAggregator;

/**
 * Aggregator factory is used to obtain implementations of the Aggregator interface by their type name,
 * any new implementation of the aggregator interface must be added to the switch case method of this factory.
 */
public class AggregatorFactory {


    /**
     * The name is matched exactly and case-sensitively, so "max" or "Max " with a trailing space
     * reaches the default branch and fails. Adding a strategy means adding both a case key and its
     * class here.
     */
    public static Aggregator createAggregator(String aggregatorType) throws ProfilingException {
        Aggregator aggregator;

        // A null name throws NullPointerException from the string switch before any case is tried,
        // so it never reaches the ProfilingException in the default branch.
        switch (aggregatorType) {
            case "Max":
                aggregator = new MaxAggregator();
                break;
            case "Min":
                aggregator = new MinAggregator();
                break;
            case "Avg":
                aggregator = new AvgAggregator();
                break;
            case "Stddev":
                aggregator = new StdDevAggregator();
                break;
            case "Variance":
                aggregator = new VarianceAggregator();
                break;
            case "Frequency":
                aggregator = new FrequencyAggregator();
                break;
            case "Completeness":
                aggregator = new CompletenessAggregator();
                break;
            case "Unique":
                aggregator = new UniqueAggregator();
                break;
            case "FrequencyBreakDown":
                aggregator = new FrequencyBreakDownAggregator();
                break;
            // This key keeps the Aggregator suffix, unlike neighbouring keys such as "Frequency"
            // or "Completeness", so callers must send "ValidityAggregator" in full.
            case "ValidityAggregator":
                aggregator = new ValidityAggregator();
                break;
            case "RowLevelCompleteness":
                aggregator = new RowLevelCompletenessAggregator();
                break;
            case "RowLevelNullCountFrequency":
                aggregator = new RowLevelNullCountFrequencyAggregator();
                break;
            case "Histogram":
                aggregator = new HistogramAggregator();
                break;
            case "DateHistogram":
                aggregator = new DateHistogramAggregator();
                break;
            case "Percentile":
                aggregator = new PercentileAggregator();
                break;
            case "NumericOutlier":
                aggregator = new NumericOutlierAggregator();
                break;
            case "FrequencyOutlier":
                aggregator = new FrequencyOutlierAggregator();
                break;
            // The key and the class differ: "SemanticTypeAggregator" yields a
            // TypeDetectorAggregator, which adds nothing to FrequencyAggregator, so its results
            // come from the frequency logic.
            case "SemanticTypeAggregator":
                aggregator = new TypeDetectorAggregator();
                break;
            case "TableLevelOutlier":
                aggregator = new TableLevelOutlierAggregator();
                break;
            case "TableLevelDuplicateRecords":
                aggregator = new TableLevelDuplicateRecordsAggregator();
                break;
            case "DataTypeOutlier":
                aggregator = new DataTypeOutlierAggregator();
                break;
            case "Malformed":
                aggregator = new MalformedAggregator();
                break;
            case "DataTypeDetector":
                aggregator = new DataTypeDetector();
                break;
            case "SemanticTypeOutlier":
                aggregator = new SemanticTypeOutlierAggregator();
                break;
            case "CharacterCategory":
                aggregator = new CharacterCategoryAggregator();
                break;
            case "RegexFrequency":
                aggregator = new RegexFrequencyAggregator();
                break;
            case "TextPatternFrequency":
                aggregator = new TextPatternFrequency();
                break;
            // This key is distinct from "SemanticTypeAggregator" above, and the two keys build
            // different classes.
            case "SemanticTypeFrequencyAggregator":
                aggregator = new SemanticTypeFrequencyAggregator();
                break;
            case "SingleKey":
                aggregator = new SingleKeyAggregator();
                break;
            // The key "TableLevelKeyStatisticsAggregator" builds a TableLevelKeyAggregator, so
            // callers must send the string listed here rather than the class name.
            case "TableLevelKeyStatisticsAggregator":
                aggregator = new TableLevelKeyAggregator();
                break;
            // Any name not listed above ends here, including an empty string, and the message does
            // not include the rejected value.
            default:
                throw new ProfilingException("Aggregator type not available");
        }

        // The result is never null, because every case assigns before its break and the default
        // branch throws.
        return aggregator;
    }
}
