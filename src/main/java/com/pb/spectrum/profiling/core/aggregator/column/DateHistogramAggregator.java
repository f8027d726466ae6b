/*
 * Builds a date histogram over one field of the profiling store and previews the records in a
 * single bucket. getResults takes the bucket width in milliseconds from the options, or derives it
 * with MaxAggregator and MinAggregator as one fiftieth of the field's span and saves it in the
 * options. It then runs the histogram and records each bucket key with its document count, copying
 * the options into the results. getPreview reads the same interval option from the request and
 * fetches documents whose value falls in [key, key + interval), and getDataPreview uses this path
 * when no row ids are given.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.MaxAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.MinAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.opensearch.search.aggregations.bucket.histogram.Histogram;

public class DateHistogramAggregator implements Aggregator {

	public static final String DATE_HISTOGRAM_INTERVAL = "DateHistogramInterval";

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
			throws ProfilingException {

		AggregationResults aggregationResults = new AggregationResultsImpl();
		long interval;
		// An interval is derived and saved only when an options map exists and holds none;
		// otherwise the stored value is used.
		if(aggregatorConfiguration.getOptions() != null && aggregatorConfiguration.getOption(DATE_HISTOGRAM_INTERVAL) == null)
		{
			interval = getNumericInterval(aggregatorConfiguration);
			aggregatorConfiguration.addOption(DATE_HISTOGRAM_INTERVAL, interval);
		}
		else
		{
			Object intervalOption=aggregatorConfiguration.getOption(DATE_HISTOGRAM_INTERVAL);
			// The stored interval may be a Number or a numeric string; a string such as "86400000"
			// becomes 86400000 ms.
			interval=intervalOption instanceof Number ? ((Number) intervalOption).longValue() : Long.parseLong((String) intervalOption);
		}
		// A zero interval means the span was under 50 ms (e.g. 49 / 50 = 0); no histogram runs and
		// the results stay empty.
		if(interval != 0)
		{
			DateHistogramAggregationBuilder dateHistogramBuilder =
					AggregationBuilders.dateHistogram("Histogram")
					.field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).interval(interval);


			SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null,null, dateHistogramBuilder);
			// The name "Histogram" must match the name given to the builder above.
			Histogram terms = sr.getAggregations().get("Histogram");
			aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
			terms.getBuckets().forEach(bucket -> aggregationResults.addResult(String.valueOf(bucket.getKey()),bucket.getDocCount()));

			aggregationResults.setType(Date.class.getName());

			// The options, including any interval saved above, travel with the results.
			aggregationResults.addOptions(aggregatorConfiguration.getOptions());
		}
		return aggregationResults;
	}
	private long getNumericInterval(AggregatorConfiguration aggregatorConfiguration)  throws ProfilingException
	{
		MaxAggregator maxAggregator = new MaxAggregator();
		AggregationResults maxAggregationResult = maxAggregator.getResults(aggregatorConfiguration);
		Number number=(Number) maxAggregationResult.getResult("pb.metadata.profiling.server.stats.max");
		long max= number.longValue();
		Date maxDate= new Date(max);
		MinAggregator minAggregator = new MinAggregator();
		AggregationResults minAggregationResult = minAggregator.getResults(aggregatorConfiguration);
		number=(Number) minAggregationResult.getResult("pb.metadata.profiling.server.stats.min");
		long min= number.longValue();
		Date minDate = new Date(min);
		// Integer division of the span in milliseconds gives about 50 buckets; a 100,000 ms span
		// yields 2,000 ms buckets.
		return (maxDate.getTime()-minDate.getTime())/50;
	}
	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException {

		//forming the startVal interval
		long interval = 0;
		// Without this option the interval stays 0, so the range below (gte start, lt start)
		// matches no document.
		if(previewRequest.getStatisticsOptions() !=null && previewRequest.getStatisticsOptions().get(DATE_HISTOGRAM_INTERVAL)!=null)
		{
			Object intervalOption=previewRequest.getStatisticsOptions().get(DATE_HISTOGRAM_INTERVAL);
			interval=intervalOption instanceof Number ? ((Number) intervalOption).longValue() : Long.parseLong((String) intervalOption);
		}

		// The previewed value is a bucket key parsed as a long; value "1000" with interval 500
		// selects [1000, 1500).
		long intervalStartVal = Long.valueOf(previewRequest.getValue());
		long intervalEndVal = intervalStartVal + interval;

		// from and to are normalized first because the page size is computed from them.
		ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
		int size = previewRequest.getTo() - previewRequest.getFrom();

		QueryBuilder queryBuilder= QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(intervalStartVal).lt(intervalEndVal);

		// Only the fields the request names are fetched from each hit's source.
		String[] fetchSourceFields=previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]);

		SearchResponse response=getSearchResponseForQuery(profilingStoreClient, queryBuilder,  previewRequest.getFrom(), size,
				fetchSourceFields, SearchType.QUERY_THEN_FETCH, false, null);
		PreviewResults previewResults = new PreviewResults();
		previewResults.setPreviewFor(previewRequest.getPreviewFor());
		previewResults.setStatsName(previewRequest.getStatsName());
		previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());

		List<Map<String, Object>> results = new ArrayList<>();
		for (SearchHit hit : response.getHits()) {
			results.add(hit.getSourceAsMap());
		}
		previewResults.setResults(results);
		previewResults.setFrom(previewRequest.getFrom());
		previewResults.setTo(previewRequest.getTo());
		return previewResults;
	}

	@Override
	public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest,List<String> rowIds)
			throws ProfilingException {

		// Null or empty row ids fall back to the interval range preview; otherwise the interface's
		// default row-id preview runs.
		if (CollectionUtils.isEmpty(rowIds)) {
			return getPreview(profilingStoreClient, previewRequest);
		} else {
			return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
		}
	}

}
