/*
 * Decides whether a column can serve as a single-column key by turning its complete and unique
 * value counts into percentages of the indexed record count and comparing them with thresholds.
 * getResults reads both counts from the key statistics option and takes thresholds from the rule
 * thresholds option, falling back to 99 for each. It returns the two rounded percentages, the
 * boolean verdict and display options.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.Map;

public class SingleKeyAggregator implements Aggregator {
    public static final String KEY_STATS = "KeyStatistics";
    public static final String RULE_THRESHOLDS = "RuleThresholds";
    public static final String IS_CANDIDATE_KEY = "isCandidateKey";
    public static final String UNIQUENESS_PERCENTAGE = "Uniqueness percentage";
    public static final String COMPLETENESS_PERCENTAGE = "Completeness percentage";

    /**
     * Used when a threshold option is absent or not a string option value; thresholds are compared
     * with percentages, so they sit on a 0 to 100 scale.
     */
    private static final double COMPLETENESS_PERCENTAGE_DEFAULT = 99;
    private static final double UNIQUENESS_PERCENTAGE_DEFAULT = 99;

    @Override
    public AggregationResults
    getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        Map<String, ColumnStatisticsEntity> keyRuleStats = (Map<String, ColumnStatisticsEntity>) aggregatorConfiguration.getOption(KEY_STATS);
        Map<String, RuleOptionValue> keyAnalysisRuleOptions = (Map<String, RuleOptionValue>) aggregatorConfiguration.getOption(RULE_THRESHOLDS);

        double uniqueness_threshold;
        // Only a StringRuleOptionValue is read; its text must parse as a double, otherwise
        // parseDouble throws NumberFormatException and the aggregation fails.
        if (keyAnalysisRuleOptions != null && keyAnalysisRuleOptions.get("Uniqueness threshold") != null &&
            keyAnalysisRuleOptions.get("Uniqueness threshold") instanceof StringRuleOptionValue) {
                uniqueness_threshold = Double.parseDouble(((StringRuleOptionValue)keyAnalysisRuleOptions.get("Uniqueness threshold")).getValue());
        } else {
            uniqueness_threshold = UNIQUENESS_PERCENTAGE_DEFAULT;
        }

        double completeness_threshold;
        if (keyAnalysisRuleOptions != null && keyAnalysisRuleOptions.get("Completeness threshold") != null &&
                keyAnalysisRuleOptions.get("Completeness threshold") instanceof StringRuleOptionValue) {
                    completeness_threshold = Double.parseDouble(((StringRuleOptionValue)keyAnalysisRuleOptions.get("Completeness threshold")).getValue());
        } else {
            completeness_threshold = COMPLETENESS_PERCENTAGE_DEFAULT;
        }

        // Both statistic entries must be present and hold Long results under Complete and Unique.
        double completeness_metric = ((Long)keyRuleStats.get("pb.metadata.profiling.server.stats.completeness").getAggregationResults().getResult("Complete")).doubleValue();
        double uniqueness_metric = ((Long)keyRuleStats.get("pb.metadata.profiling.server.stats.unique").getAggregationResults().getResult("Unique")).doubleValue();
        long totalRecordCount = aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount();

        // Converted to percentages of all indexed records: 995 complete of 1000 gives 99.5; with
        // zero records the double division yields NaN for 0 of 0, or Infinity otherwise.
        completeness_metric = completeness_metric / totalRecordCount * 100;
        uniqueness_metric = uniqueness_metric / totalRecordCount * 100;

        AggregationResults aggregationResults = new AggregationResultsImpl();
        // Display options: no percentage column, no preview, header name Metric and count field
        // Result.
        aggregationResults.addOption("percentageRequired", false);
        aggregationResults.addOption("enablePreview", false);
        aggregationResults.addOption("headerName", "Metric");
        aggregationResults.addOption("countField", "Result");

        // Stored as two-decimal strings in the default locale, while the candidate test below uses
        // the unrounded values.
        aggregationResults.addResult(COMPLETENESS_PERCENTAGE, String.format("%.2f", completeness_metric));
        aggregationResults.addResult(UNIQUENESS_PERCENTAGE, String.format("%.2f", uniqueness_metric));

        // Both thresholds must be met inclusively: with the defaults, 99.5 completeness and 99.0
        // uniqueness qualify but 98.99 uniqueness does not; NaN never qualifies.
        boolean isKeyCandidate = (completeness_metric >= completeness_threshold && uniqueness_metric >= uniqueness_threshold);
        aggregationResults.addResult(IS_CANDIDATE_KEY, isKeyCandidate);

        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.singlekeyanalysisdescription");
        aggregationResults.setTotalRecordCount(totalRecordCount);
        return aggregationResults;
    }
}
