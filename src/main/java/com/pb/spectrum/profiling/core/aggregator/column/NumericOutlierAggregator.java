/*
 * Finds numeric outliers in one indexed column by the sigma rule, builds a grid of them, and
 * serves previews of outlier values or of the valid range. getResults reads the sigma cutoff.
 * get3SigmaNumericOutliers asks the store for extended statistics, turns the standard deviation
 * bounds into a threshold, and runs one range search above the upper bound and one below the lower
 * bound. getOutliers folds each response into value and count rows. The valid range is written
 * into a grid header as min, separator, max, and getPreview later routes a request for that header
 * to getValidValuePreview, which splits the string back into two bounds.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.metrics.ExtendedStats;
import org.opensearch.search.aggregations.metrics.ExtendedStats.Bounds;
import org.opensearch.search.aggregations.metrics.ExtendedStatsAggregationBuilder;

public class NumericOutlierAggregator extends OutlierAggregator {

	/**
	 * Times each getResults call: it is started on entry and stopped just before the return.
	 */
	private Monitor numericOutlierMonitor;

	public NumericOutlierAggregator() {
		super();
		this.numericOutlierMonitor = MonitorFactory.createMonitor("profiling-numericOutlierMonitor");
	}

	/**
	 * Holds one range search's outcome: distinct value rows built from the returned hits, plus the
	 * store's total hit count, which can exceed what those rows add up to when more records match
	 * than maxSize lets through.
	 */
	private class OutlierInfo {
		List<Object[]> numericOutliers;
		long totalOutliersCount;
	}

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

		numericOutlierMonitor.start();

		// Sigma multiplier used when the configuration has no OutlierThreshold option; a value
		// that is not an integer string makes Integer.parseInt throw NumberFormatException.
		int outlierCutOff = 3;

		if(aggregatorConfiguration.getOptions()!=null && aggregatorConfiguration.getOption(OUTLIER_THRESHOLD)!=null) {
			String outlierCutOffOption = (String) aggregatorConfiguration.getOption(OUTLIER_THRESHOLD);
			outlierCutOff = Integer.parseInt(outlierCutOffOption);
		}

		// Null when the column has no usable statistics or no value falls outside the bounds; the
		// options below are then skipped and null is returned.
		AggregationResults aggregationResults = get3SigmaNumericOutliers(aggregatorConfiguration, outlierCutOff);

		if (aggregationResults != null ) {

			aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outliernumeric");
			// The cutoff is recorded even when it is the default, so the results state which sigma
			// produced them.
			aggregationResults.addOption(OUTLIER_THRESHOLD, Integer.toString(outlierCutOff));
			String outputFieldName = (String) aggregatorConfiguration.getOption(OUTLIER_FIELD_NAME);
			if(outputFieldName!=null) {
				aggregationResults.addOption(OUTLIER_FIELD_NAME, outputFieldName);
			}
			String outlierStatsValueLabel = (String) aggregatorConfiguration.getOptions().get("OutlierStatsValueLabel");
			if(outlierStatsValueLabel!= null) {
				aggregationResults.addOption("OutlierStatsValueLabel", outlierStatsValueLabel);
			}
		}

		numericOutlierMonitor.stop();

		return aggregationResults;
	}

	/**
	 * Builds the outlier grid for sigma standard deviations around the mean, or returns null.
	 * Extended stats bounds are the mean minus and plus sigma times the deviation: mean 50,
	 * deviation 10 and sigma 3 give bounds 20 and 80.
	 */
	private AggregationResults get3SigmaNumericOutliers(AggregatorConfiguration aggregatorConfiguration, int sigma) throws ProfilingException {

		ExtendedStatsAggregationBuilder metricsAggregationBuilder = AggregationBuilders
				.extendedStats("ExtendedStatsRule").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).sigma(sigma);

		SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, metricsAggregationBuilder);

		ExtendedStats extendedStats = searchResponse.getAggregations().get("ExtendedStatsRule");
		AggregationResults aggregationResults=null;

		// A NaN deviation or bound, as on a column with no numeric values, leaves nothing to
		// compare against, and null is returned.
		if(!(Double.isNaN(extendedStats.getStdDeviation()) || Double.isNaN(extendedStats.getStdDeviationBound(Bounds.LOWER)) | Double.isNaN(extendedStats.getStdDeviationBound(Bounds.UPPER)))) {

			OutlierThreshold outlierThreshold;
			// With an outlier field label set and a negative lower bound, the range is clamped to
			// start at 1, and it ends at the floored upper bound but never below 1: an upper bound
			// of 4.7 gives 1 to 4, and 0.6 gives 1 to 1.
			if (aggregatorConfiguration.getOption(OUTLIER_FIELD_NAME) != null && extendedStats.getStdDeviationBound(Bounds.LOWER) < 0) {		//Handle when an outlier field label is set
				outlierThreshold = new OutlierThreshold(1, extendedStats.getStdDeviationBound(Bounds.UPPER)>1? Math.floor(extendedStats.getStdDeviationBound(Bounds.UPPER)) : 1);
			} else if (aggregatorConfiguration.getEsFieldSchema().getType().equals("integer") || aggregatorConfiguration.getEsFieldSchema().getType().equals("long")) {
				// Whole-number columns get their bounds rounded inward, so the range holds only
				// values the column can take: 20.4 and 79.6 become 21 and 79.
				outlierThreshold = new OutlierThreshold(Math.ceil(extendedStats.getStdDeviationBound(Bounds.LOWER)), Math.floor(extendedStats.getStdDeviationBound(Bounds.UPPER)));
			} else {
				outlierThreshold = new OutlierThreshold(extendedStats.getStdDeviationBound(Bounds.LOWER), extendedStats.getStdDeviationBound(Bounds.UPPER));
			}

			final String[] requiredFields = new String[]{ aggregatorConfiguration.getEsFieldSchema().getIndexFieldName() };
			// Strictly greater than the upper bound, so a value equal to a bound counts as valid;
			// at most maxSize hits come back, each fetching only the column itself.
			QueryBuilder queryBuilder = QueryBuilders.rangeQuery(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).gt(outlierThreshold.getMaxThreshold());
			SearchResponse upperLimitResponse = getSearchResponseForQuery(aggregatorConfiguration, queryBuilder /* query */, null /* from */, maxSize /* size */, requiredFields, SearchType.DFS_QUERY_THEN_FETCH,
					false, null);

			List<Object[]> numericOutliers = new ArrayList<>();
			long totalOutliersCount = 0;
			OutlierInfo higherThresholdOutliers = getOutliers(aggregatorConfiguration, upperLimitResponse);
			numericOutliers.addAll(higherThresholdOutliers.numericOutliers);
			totalOutliersCount += higherThresholdOutliers.totalOutliersCount;

			// Mirror search for values strictly below the lower bound; its rows are appended after
			// the upper ones, so the grid lists high outliers first.
			queryBuilder = QueryBuilders.rangeQuery(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).lt(outlierThreshold.getMinThreshold());
			SearchResponse lowerLimitResponse = getSearchResponseForQuery(aggregatorConfiguration, queryBuilder /* query */, null /* from */, maxSize  /* size */,
					requiredFields, SearchType.DFS_QUERY_THEN_FETCH, false, null);
			OutlierInfo lowerThresholdOutliers = getOutliers(aggregatorConfiguration, lowerLimitResponse);
			numericOutliers.addAll(lowerThresholdOutliers.numericOutliers);
			totalOutliersCount += lowerThresholdOutliers.totalOutliersCount;

			// Only the collected rows decide whether a result is built; an empty list leaves it
			// null.
			if (numericOutliers.size() > 0) {
				TabularStatsResults tabularStatsResults = new TabularStatsResults();
				tabularStatsResults.setGridLabels(getLabels(aggregatorConfiguration));
				tabularStatsResults.setValues(numericOutliers);
				tabularStatsResults.setTotalOutlierCount(totalOutliersCount);
				aggregationResults = new AggregationResultsImpl();

				// getValidValuePreview later splits this header on the separator: bounds 21 and 79
				// give "21 to 79".
				if (aggregatorConfiguration.getEsFieldSchema().getType().equals("integer")) {
					tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.outliervalidrange", String.format("%d%s%d", (int) outlierThreshold.getMinThreshold(), VALID_COUNT_SEPARATOR, (int) outlierThreshold.getMaxThreshold()));
				} else if (aggregatorConfiguration.getEsFieldSchema().getType().equals("long")) {
					tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.outliervalidrange", String.format("%d%s%d", (long) outlierThreshold.getMinThreshold(), VALID_COUNT_SEPARATOR, (long) outlierThreshold.getMaxThreshold()));
				} else {
					// Locale.ROOT keeps a dot as the decimal separator, the form
					// Double.parseDouble expects when the preview parses this range back.
					tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.outliervalidrange", String.format(Locale.ROOT, "%f%s%f", outlierThreshold.getMinThreshold(), VALID_COUNT_SEPARATOR, outlierThreshold.getMaxThreshold()));
				}

				// A configured OutlierStatsValueLabel replaces the default result key for the
				// grid.
				if(aggregatorConfiguration.getOptions().get("OutlierStatsValueLabel")==null) {
					aggregationResults.addResult("pb.metadata.profiling.server.stats.outliernumeric", tabularStatsResults);
				} else {
					aggregationResults.addResult((String) aggregatorConfiguration.getOption("OutlierStatsValueLabel"), tabularStatsResults);
				}
				// Maps the grid columns and the range header to the value types that getPreview
				// dispatches on.
				aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierpreviewvalueinfo", super.getPreviewValueInfo(aggregatorConfiguration));

				aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
				aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outliernumeric");
			}

		}
		return aggregationResults;
	}

	private AggregationResults getQuartileOutliers(AggregatorConfiguration aggregatorConfiguration, int sigma) {

		return null;
	}

	/**
	 * Folds one search response into rows of [value, occurrences], counted over the returned hits
	 * only: hits 7, 7, 9 give rows [7, 2] and [9, 1], ordered by OccurrenceWiseComparator over
	 * these counts.
	 */
	private OutlierInfo getOutliers(AggregatorConfiguration aggregatorConfiguration, SearchResponse response) {

		List<Object[]> numericOutliers = new ArrayList<>();
		Map<Object, Integer> valueCount = new HashMap<>();

		for(SearchHit hit:response.getHits()) {
			Object value = hit.getSourceAsMap().get(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());
			if(valueCount.get(value)==null) {
				valueCount.put(value, 1);
			} else {
				int newCount = valueCount.get(value) + 1;
				valueCount.put(value, newCount);
			}
		}

		TreeMap<Object, Integer> sortedOccurrencesMap = new TreeMap<>(new OccurrenceWiseComparator(valueCount));		//Ordered by occurrence count of each value

		// The comparator reads counts from valueCount, so that map must be complete before putAll.
		sortedOccurrencesMap.putAll(valueCount);

		// every record past the threshold, also those past the hits returned
		long totalOutliersCount = response.getHits().getTotalHits().value;

		for (Map.Entry<Object, Integer> value : sortedOccurrencesMap.entrySet()) {
			List<Object> outliers = new ArrayList<>();
			outliers.add(value.getKey());
			outliers.add(value.getValue());
			numericOutliers.add(outliers.toArray(new Object[outliers.size()]));
		}

		OutlierInfo outlierInfo = new OutlierInfo();
		outlierInfo.totalOutliersCount = totalOutliersCount;
		outlierInfo.numericOutliers = numericOutliers;
		return outlierInfo;
	}

	/**
	 * Previews records whose value lies in a range string such as "21 to 79". The string is split
	 * on the separator, both ends are parsed as doubles and matched inclusively, and the page
	 * starts at the request's from index and holds to minus from records: from 20 and to 50 fetch
	 * 30. A string that does not split into exactly two parts raises ProfilingException.
	 */
	@Override
	public PreviewResults getValidValuePreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException {

		String value = previewRequest.getValue();
		String[] validCountValues = value.split(VALID_COUNT_SEPARATOR);
		if (validCountValues.length == 2) {
			QueryBuilder queryBuilder = QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(Double.parseDouble(validCountValues[0])).lte(Double.parseDouble(validCountValues[1]));
			final String[] fetchSourceFields = previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]);
			final SearchResponse previewResponse = this.getSearchResponseForQuery(profilingStoreClient, queryBuilder,
					previewRequest.getFrom(), previewRequest.getTo() - previewRequest.getFrom(),
					fetchSourceFields, SearchType.QUERY_THEN_FETCH, false, null);

			final PreviewResults previewResults = new PreviewResults();
			previewResults.setPreviewFor(previewRequest.getPreviewFor());
			previewResults.setStatsName(previewRequest.getStatsName());
			previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
			previewResults.setValueTypeForWhichPreviewHasBeenGenerated(previewRequest.getValueType());
			final List<Map<String, Object>> results = new ArrayList<>();
			for (final SearchHit hit : previewResponse.getHits()) {
				results.add(hit.getSourceAsMap());
			}
			previewResults.setResults(results);
			previewResults.setFrom(previewRequest.getFrom());
			previewResults.setTo(previewRequest.getTo());
			return previewResults;
		} else {
			throw new ProfilingException(String.format("Valid count occurrences value %s is not valid", value));
		}
	}

	/**
	 * Routes a preview by value type. The default outlier value type, the configured field label
	 * or an empty type go to the inherited value preview, the valid range type goes to the range
	 * preview, and any other type gets a blank result.
	 */
	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {

		if(!(previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalue")
				|| previewRequest.getValueType().equals(previewRequest.getStatisticsOptions().get(OUTLIER_FIELD_NAME)) || previewRequest.getValueType().isEmpty() )) {
			if(previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalidrange")) {
				return getValidValuePreview(profilingStoreClient, previewRequest);
			}
			else {
				return getBlankPreview(previewRequest);
			}
		} else {
			return super.getPreview(profilingStoreClient, previewRequest);
		}
	}
}
