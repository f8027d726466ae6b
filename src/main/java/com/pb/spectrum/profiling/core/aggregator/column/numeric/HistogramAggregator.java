/*
 * Builds a value-frequency histogram for one numeric field and lets a user drill into the rows of
 * one bucket. getResults first settles a bucket width, either from the HistogramInterval option or
 * from getNumericInterval, which runs MaxAggregator and MinAggregator against the same
 * configuration. It then runs a histogram aggregation through the search helper inherited from
 * Aggregator and maps each bucket key to its document count. getPreview delegates to
 * getDataPreview, which turns the chosen bucket's start value and width into a range query and
 * returns one page of source documents.
 */
package com.pb.spectrum.profiling.core.aggregator.column.numeric;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;

public class HistogramAggregator implements Aggregator {

    /**
     * Option key used by both paths: getResults reads it from the configuration as a String, while
     * getDataPreview reads it from the request's statistics options as a Number.
     */
    private static final String HISTOGRAM_INTERVAL = "HistogramInterval";

    /**
     * Return aggregated results
     *
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        long interval;
        // An explicit interval wins. The option must be a String of whole digits, because it is
        // cast and then parsed with Integer.parseInt, which throws NumberFormatException on text
        // such as "2.5".
        if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption(HISTOGRAM_INTERVAL) != null) {
            String histogramInterval = (String) aggregatorConfiguration.getOption(HISTOGRAM_INTERVAL);
            interval = Integer.parseInt(histogramInterval);
        } else {
            // The computed width is written back into the options, so the later addOptions call
            // returns it together with the buckets.
            interval = getNumericInterval(aggregatorConfiguration);
            aggregatorConfiguration.addOption(HISTOGRAM_INTERVAL, interval);
        }

        // Buckets are sorted by ascending key, so results are added from the lowest value range
        // upward. Each key is the lower edge of its range, a multiple of the interval.
        AggregationBuilder histogramBuilder = AggregationBuilders
                .histogram("Histogram")
                .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).interval(interval)
                .order(BucketOrder.key(true));

        SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null, null, histogramBuilder);

        Histogram terms = sr.getAggregations().get("Histogram");
        AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        // Each bucket contributes one entry that maps its key string to the number of documents
        // falling in that range.
        terms.getBuckets().forEach(bucket -> {
            aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
        });
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        return getDataPreview(profilingStoreClient, previewRequest, null);
    }

    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient,
                                         PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        /**
         * Prepare AggregatorConfiguration from PreviewRequest
         */
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);

        ESFieldSchema esFieldSchema = new ESFieldSchema(previewRequest.getFieldName(), "integer", false, true, null, null);
        aggregatorConfiguration.setEsFieldSchema(esFieldSchema);


        // Defaults to 0 when the request carries no HistogramInterval; with that default the end
        // equals the start, and the half-open range below matches no documents.
        double interval = 0;
        if (previewRequest.getStatisticsOptions() != null && previewRequest.getStatisticsOptions().get(HISTOGRAM_INTERVAL) != null) {
            Number numberInterval = (Number) previewRequest.getStatisticsOptions().get(HISTOGRAM_INTERVAL);
            interval = numberInterval.doubleValue();
        }


        // The request value is read as the bucket's start key in text form; Double.valueOf throws
        // NumberFormatException if it is not numeric.
        double intervalStartVal = Double.valueOf(previewRequest.getValue());
        double intervalEndVal;

        // A bucket that starts below zero and would reach past it is cut at 0, so start -5 with
        // width 10 queries [-5, 0) rather than [-5, 5). Otherwise the end is start plus width, so
        // start 20 with width 10 queries [20, 30).
        if(intervalStartVal<0 && intervalStartVal+interval>0) {
            intervalEndVal=0;
        }
        else {
            intervalEndVal = intervalStartVal + interval;

        }

        // from and to are read only after this call, so any adjustment it makes flows into both
        // the offset and the page size.
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);

        // The page size is the span between the bounds: from 20 and to 30 fetch 10 hits, starting
        // at the 21st.
        int size = previewRequest.getTo() - previewRequest.getFrom();

        // The upper bound is exclusive, so a value lying on a bucket edge, such as 30 with width
        // 10, falls only in the bucket that starts there.
        QueryBuilder queryBuilder = QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(intervalStartVal).lt(intervalEndVal);

        // Only the requested fields are taken from each hit's source.
        String[] fetchSourceFields = previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]);

        SearchResponse response = getSearchResponseForQuery(profilingStoreClient, queryBuilder, previewRequest.getFrom(), size, fetchSourceFields, SearchType.QUERY_THEN_FETCH, false, null);

        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());

        List<Map<String, Object>> results = new ArrayList<>();
        // Hits keep the order of the search response, and each one adds its source map as a single
        // row.
        for (SearchHit hit : response.getHits()) {
            results.add(hit.getSourceAsMap());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());

        return previewResults;
    }

    /**
     * Finds the default interval for a numeric histogram:
     * (max - min) / 50, at least 1.
     */
    private long getNumericInterval(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        // Max and min each issue their own statistics query and are truncated to long, so
        // fractional bounds lose their decimals. Splitting into 50 buckets then gives, for
        // example, max 1000 and min 0 a width of 20, while max 30 and min 0 give 0, which is
        // raised to 1 so the width is never zero.
        MaxAggregator maxAggregator = new MaxAggregator();
        AggregationResults maxAggregationResult = maxAggregator.getResults(aggregatorConfiguration);
        Number number = (Number) maxAggregationResult.getResult("pb.metadata.profiling.server.stats.max");
        long max = number.longValue();

        MinAggregator minAggregator = new MinAggregator();
        AggregationResults minAggregationResult = minAggregator.getResults(aggregatorConfiguration);
        number = (Number) minAggregationResult.getResult("pb.metadata.profiling.server.stats.min");
        long min = number.longValue();
        int histogramSize = 50;
        long interval = (max - min) / histogramSize;
        if (interval == 0) {
            interval = 1;
        }
        return interval;
    }
}
