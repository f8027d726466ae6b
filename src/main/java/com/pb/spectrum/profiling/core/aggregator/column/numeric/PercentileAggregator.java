/*
 * Computes percentiles of one field through a percentiles aggregation named "percentile".
 * getResults takes the list of percents from the PERCENTILE_PERCENTS option when present;
 * otherwise it leaves the library's default percent list in place. It then runs the search through
 * the helper inherited from Aggregator and maps each percent to its value. getPreview returns only
 * the stats name and the preview target, and data previews fall to the interface's default.
 */
package com.pb.spectrum.profiling.core.aggregator.column.numeric;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Arrays;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.metrics.Percentile;
import org.opensearch.search.aggregations.metrics.Percentiles;

public class PercentileAggregator implements Aggregator {

    /**
     * Option key that holds the percents as one comma-separated string.
     */
    public static final String PERCENTS = "PERCENTILE_PERCENTS";

    /**
     * Return aggregated results
     *
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        AggregationBuilder aggregation;
        // The options map may itself be null, so the map is checked before the key is looked up.
        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOptions().get(PERCENTS) != null) {
            String percents = (String) aggregatorConfiguration.getOptions().get(PERCENTS);
            // "25,50,75" becomes {25.0, 50.0, 75.0}. Double.parseDouble trims surrounding spaces,
            // but an empty piece, as in "25,,75", or non-numeric text throws NumberFormatException
            // before any search runs.
            String[] percentsArray = percents.split(",");
            double[] doubleValues = Arrays.stream(percentsArray)
                    .mapToDouble(Double::parseDouble)
                    .toArray();
            aggregation = AggregationBuilders
                    .percentiles("percentile")
                    .percentiles(doubleValues)
                    .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());

            // Only this option is added to the results; the rest of the configuration options are
            // not copied here.
            aggregationResults.addOption(PERCENTS, percents);
        } else {
            // Without the option, no percents are set, so the aggregation uses the library's
            // default percent list.
            aggregation = AggregationBuilders
                    .percentiles("percentile")
                    .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());

        }

        SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, aggregation);

        Percentiles percentilesAgg = searchResponse.getAggregations().get("percentile");
        // Results are keyed by Double.toString of each percent, so a percent of 50 is stored under
        // "50.0".
        for (Percentile entry : percentilesAgg) {
            aggregationResults.addResult(Double.toString(entry.getPercent()), entry.getValue());
        }
        // The record count comes from a separate store call made after the search.
        aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        return aggregationResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        return previewResults;
    }
}
