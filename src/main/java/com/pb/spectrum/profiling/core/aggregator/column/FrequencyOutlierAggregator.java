/*
 * Finds values of a field that occur unusually often or rarely, and previews the records behind
 * them. getResults chooses an interquartile rule over term counts for multi-valued fields and a
 * sigma rule for others, with the cutoff from OUTLIER_THRESHOLD (default 3). Either rule yields an
 * OutlierThreshold, which generateAggregationResults applies to the term buckets to build a table
 * of outlier values, their counts and a valid count range header. The preview methods route by
 * value type: outlier values go to the parent's preview, while the valid range, if that finds
 * nothing, goes to getValidValuePreview. getValidValuePreview re-queries the terms inside the
 * range and merges their previews. Every getResults call is timed by the monitor.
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
import com.pb.spectrum.profiling.rule.textPattern.StringPatternFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.PipelineAggregatorBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.ExtendedStats;
import org.opensearch.search.aggregations.pipeline.ExtendedStatsBucket;
import org.opensearch.search.aggregations.pipeline.ExtendedStatsBucketPipelineAggregationBuilder;

public class FrequencyOutlierAggregator extends OutlierAggregator {

	private Log log = LogFactory.getLog(getClass());

	private Monitor frequencyOutlierMonitor =
			MonitorFactory.createMonitor("profiling-frequencyOutlierMonitor");

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
			throws ProfilingException {
		AggregationResults aggregationResults = null;
		try {
			frequencyOutlierMonitor.start();

			int outlierCutOff = 3;
			// The threshold option must be a string holding an integer, since it is cast to String
			// and parsed.
			if (aggregatorConfiguration.getOptions() != null &&
					aggregatorConfiguration.getOption(OUTLIER_THRESHOLD) != null) {
				String outlierCutOffOption = (String) aggregatorConfiguration.getOption(OUTLIER_THRESHOLD);
				outlierCutOff = Integer.parseInt(outlierCutOffOption);
			}

			String IS_MULTI_VALUED="MultiValued";
			// Only the exact string "true" selects the interquartile rule.
			if (aggregatorConfiguration.getOption(IS_MULTI_VALUED) != null
					&& aggregatorConfiguration.getOption(IS_MULTI_VALUED).equals("true"))
			{

				// IQR
				aggregationResults = getQuartileOutliers(aggregatorConfiguration);
			}
			else {


				aggregationResults = get3SigmaFrequencyOutliers(aggregatorConfiguration,
						outlierCutOff);
			}

			// A null result means no outliers were found or the spread was zero, so no options are
			// attached.
			if (aggregationResults != null) {
				aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outlierfrequency");

				aggregationResults.addOption(OUTLIER_THRESHOLD, Integer.toString(outlierCutOff));
				String outputFieldName = (String) aggregatorConfiguration.getOption(OUTLIER_FIELD_NAME);
				if (outputFieldName != null) {
					aggregationResults.addOption(OUTLIER_FIELD_NAME, outputFieldName);
				}

				String outlierStatsValueLabel = (String) aggregatorConfiguration.getOptions().get("OutlierStatsValueLabel");
				if (outlierStatsValueLabel != null) {
					aggregationResults.addOption("OutlierStatsValueLabel", outlierStatsValueLabel);
				}
			}
		}
		catch (ProfilingException ex) {
			// The failure is logged briefly at error level and with its stack trace at debug
			// level. When the calculation itself throws, the method returns null instead of
			// rethrowing.
			log.error("Frequency Outlier could not be calculated for field - "
					+ aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()
					+ ". Reason: " + ex.getMessage());
			log.debug("Frequency Outlier could not be calculated for field - "
					+ aggregatorConfiguration.getEsFieldSchema().getIndexFieldName(), ex);
		}
		finally {
			// The monitor is stopped on every path, including failures.
			frequencyOutlierMonitor.stop();
		}
		return aggregationResults;
	}

	private AggregationResults get3SigmaFrequencyOutliers(AggregatorConfiguration aggregatorConfiguration,
			int sigma) throws ProfilingException {
		AggregationResults aggregationResults = null;
		// One bucket per distinct value, all of them, with a count sub-aggregation that the
		// pipeline below reads through the path "Frequency>count".
		AggregationBuilder aggregationBuilder = AggregationBuilders
				.terms("Frequency")
				.field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName())
				.minDocCount(1).size(Integer.MAX_VALUE).subAggregation(AggregationBuilders.count("count")
						.field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()));

		// The pipeline computes the mean and standard deviation of the per-value counts; its
		// bounds are mean ± sigma × deviation.
		ExtendedStatsBucketPipelineAggregationBuilder sigmaAggregation = PipelineAggregatorBuilders
				.extendedStatsBucket("extended_stats_bucket", "Frequency" + ">" + "count")
				.sigma(sigma);

		SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null,
				600000L, sigmaAggregation, aggregationBuilder);
		ExtendedStatsBucket extendedStatsBucketForParent = searchResponse.getAggregations()
				.get("extended_stats_bucket");
		// A zero deviation means every value occurs equally often, so nothing can be an outlier
		// and null is returned.
		if (extendedStatsBucketForParent.getStdDeviation() != 0) {
			// Bounds are rounded inward to whole counts; mean 10, deviation 2 and sigma 3 give
			// 4..16, so counts below 4 or above 16 are outliers.
			OutlierThreshold outlierThreshold = new OutlierThreshold(Math.ceil(extendedStatsBucketForParent
					.getStdDeviationBound(ExtendedStats.Bounds.LOWER)),
					Math.floor(extendedStatsBucketForParent
							.getStdDeviationBound(ExtendedStats.Bounds.UPPER)));
			Terms terms = searchResponse.getAggregations().get("Frequency");
			List<? extends Terms.Bucket> buckets = terms.getBuckets();
			aggregationResults = generateAggregationResults(buckets,
					outlierThreshold, aggregatorConfiguration);
		}
		return aggregationResults;
	}

	private AggregationResults getQuartileOutliers(AggregatorConfiguration aggregatorConfiguration)
			throws ProfilingException {
		AggregationResults aggregationResults = null;
		AggregationBuilder aggregationBuilder = AggregationBuilders
				.terms("Frequency")
				.field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(Integer.MAX_VALUE);

		SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration,
				null, null, aggregationBuilder);

		Terms terms = searchResponse.getAggregations().get("Frequency");
		List<? extends Terms.Bucket> buckets = terms.getBuckets();

		// With 7 buckets, lowerQuartileIndex is 8 / 4 = 2 and upperQuartileIndex is 8 * 3 / 4 = 6.
		int lowerQuartileIndex = (buckets.size() + 1) / 4;
		int upperQuartileIndex = (buckets.size() + 1) * 3 / 4;

		// buckets come most frequent first: the lower quartile of the counts sits at the upper index
		if (upperQuartileIndex < buckets.size()) {
			Terms.Bucket lowerQuartileBucket = buckets.get(upperQuartileIndex);
			Terms.Bucket upperQuartileBucket = buckets.get(lowerQuartileIndex);
			long interQuartileRange = upperQuartileBucket.getDocCount() - lowerQuartileBucket.getDocCount();
			// Upper-quartile count 20 and lower-quartile count 8 give a range of 12 and limits -10
			// and 38.
			double lowerLimit = lowerQuartileBucket.getDocCount() - 1.5 * interQuartileRange;
			double upperLimit = upperQuartileBucket.getDocCount() + 1.5 * interQuartileRange;

			OutlierThreshold outlierThreshold = new OutlierThreshold(Math.ceil(lowerLimit),
					Math.floor(upperLimit));
			aggregationResults = generateAggregationResults(buckets, outlierThreshold, aggregatorConfiguration);
		}
		return aggregationResults;
	}

	/**
	 * Collects every bucket whose count lies strictly outside the threshold as a row [value,
	 * count] and sums those counts. It returns null when no bucket is outside, otherwise a tabular
	 * result with the valid range, preview info and the indexed record count.
	 */
	private AggregationResults generateAggregationResults(List<? extends Terms.Bucket> buckets,
			OutlierThreshold outlierThreshold, AggregatorConfiguration aggregatorConfiguration) {
		AggregationResults aggregationResults = null;
		List<Object[]> frequencyOutliers = new ArrayList<>();
		long totalOutlierCount = 0;
		for (Terms.Bucket bucket : buckets) {
			if (bucket.getDocCount() > outlierThreshold.getMaxThreshold()
					|| bucket.getDocCount() < outlierThreshold.getMinThreshold()) {
				List<Object> outliers = new ArrayList<>();
				outliers.add(bucket.getKeyAsString());
				outliers.add(bucket.getDocCount());
				totalOutlierCount += bucket.getDocCount();
				frequencyOutliers.add(outliers.toArray(new Object[outliers.size()]));
			}
		}
		if (frequencyOutliers.size() > 0) {
			TabularStatsResults tabularStatsResults = new TabularStatsResults();
			tabularStatsResults.setGridLabels(getLabels(aggregatorConfiguration));

			// The header reads min, separator, max; getValidValuePreview later splits it. A min at
			// or below 1 is shown as 1 because every value occurs at least once, so limits -10 and
			// 38 show as 1 and 38.
			tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.outliervalidrange",
					String.format("%d%s%d",
							outlierThreshold.getMinThreshold() <= 1 ? 1 :
									(int) outlierThreshold.getMinThreshold(),
							VALID_COUNT_SEPARATOR,
							(int) outlierThreshold.getMaxThreshold()));

			tabularStatsResults.setTotalOutlierCount(totalOutlierCount);
			// For regex-pattern rule fields the stored keys are hybrid patterns. Each key is
			// turned back into its regex and then a readable text pattern, which replaces the key
			// in the row. A map from text pattern to regex to count is also added, so several
			// regexes sharing one text pattern are grouped.
			if(aggregatorConfiguration.getEsFieldSchema().getRuleFieldName() != null
					&& "Regex Pattern".equals(
					aggregatorConfiguration.getEsFieldSchema().getRuleFieldName())) {
				Map<String, Map<String, Object>> textPatternsToRegexMap = new HashMap<>();
				for (Object[] outlier : frequencyOutliers) {
					String regexPattern = (String) outlier[0];
					regexPattern = StringPatternFinder.getOriginalRegexFromHybridPattern(regexPattern);
					String textPattern = StringPatternFinder.generateTextPatternFromRegex(regexPattern);
					Map<String, Object> regexMap = textPatternsToRegexMap.computeIfAbsent(textPattern,
							k -> new HashMap<>());
					regexMap.put(regexPattern, outlier[1]);
					outlier[0] = textPattern;
				}
				tabularStatsResults.addValues(textPatternsToRegexMap);
			}
			tabularStatsResults.setValues(frequencyOutliers);
			aggregationResults = new AggregationResultsImpl();
			// A custom label from the options replaces the default result key.
			if (aggregatorConfiguration.getOptions().get("OutlierStatsValueLabel") == null) {
				aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierfrequency", tabularStatsResults);
			} else {
				aggregationResults.addResult((String) aggregatorConfiguration.getOption("OutlierStatsValueLabel"),
						tabularStatsResults);
			}
			aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierpreviewvalueinfo",
					super.getPreviewValueInfo(aggregatorConfiguration));
			aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient()
					.getIndexedDocumentCount());
			aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outlierfrequency");
		}
		return aggregationResults;
	}

	@Override
	public PreviewResults getValidValuePreview(ProfilingStoreClient profilingStoreClient,
			PreviewRequest previewRequest) throws ProfilingException {

		String value = previewRequest.getValue();
		// The value is the valid range header produced above, e.g. 1, separator, 38.
		String[] validCountValues = value.split(VALID_COUNT_SEPARATOR);

		if (validCountValues.length == 2) {
			// minDocCount drops values below the range minimum and the loop below drops those
			// above its maximum, leaving counts within [min, max].
			AggregationBuilder aggregationBuilder = AggregationBuilders
					.terms("Frequency")
					.field(previewRequest.getFieldName())
					.minDocCount(Integer.parseInt(validCountValues[0])).size(Integer.MAX_VALUE);

			SearchResponse searchResponse = getSearchResponseForAggregation(profilingStoreClient, null,
					null, aggregationBuilder);

			Terms terms = searchResponse.getAggregations().get("Frequency");
			List<Terms.Bucket> validBuckets = new ArrayList<>();
			for (Terms.Bucket bucket : terms.getBuckets()) {
				if (bucket.getDocCount() <= Integer.parseInt(validCountValues[1])) {
					validBuckets.add(bucket);
				}
			}
			PreviewResults previewResults = null;
			PreviewResults tempPreviewResults = null;
			boolean firstTime=true;
			// The request value is set to each valid term in turn, so the request ends holding the
			// last term tried. The first preview becomes the accumulator, and later ones are
			// appended while it holds fewer than maxSize rows. The loop stops at the first later
			// term found with the accumulator full. With no valid terms, null is returned.
			for (Terms.Bucket bucket : validBuckets) {
				previewRequest.setValue(bucket.getKeyAsString());
				if(previewResults == null )
				{
					previewResults = super.getPreview(profilingStoreClient, previewRequest);
				}else
				{
					tempPreviewResults = super.getPreview(profilingStoreClient, previewRequest);
				}
				if((previewResults.getResults().size() < maxSize) && tempPreviewResults != null)
				{
					previewResults.addResults(tempPreviewResults.getResults());
				}
				else
				{
					if(!firstTime)
						break;
					firstTime=false;
				}
			}
			return previewResults;
		}
		// Thrown when the value does not split into exactly two parts.
		throw new ProfilingException(String.format("Valid count occurrences value %s is not valid", value));
	}

	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException {
		// Outlier-value requests, requests whose type equals the OUTLIER_FIELD_NAME option, and
		// requests with an empty type all use the parent preview.
		if (previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalue")
				|| previewRequest.getValueType().equals(previewRequest.getStatisticsOptions().get(OUTLIER_FIELD_NAME))
				|| previewRequest.getValueType().isEmpty()) {
			// Text-pattern requests carry original regexes and are converted to the hybrid form
			// the stored terms use, the reverse of the conversion in generateAggregationResults.
			if(previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.textrulepattern")
				&& previewRequest.getValues()!=null) {
				List<String> regexPatternList = new ArrayList<>();
				for (String value : previewRequest.getValues()) {
					//convert original regex to hybrid form
					regexPatternList.add(StringPatternFinder.getHybridPatternFromOriginalRegex(value));
				}
				previewRequest.setValues(regexPatternList);
			}
			return super.getPreview(profilingStoreClient, previewRequest);
		} else if (previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalidrange")) {
			// The range string is first tried as a plain value; if that matches nothing, the
			// records are gathered term by term from within the range.
			PreviewResults previewResults = super.getPreview(profilingStoreClient, previewRequest);
			List<Map<String, Object>> results = previewResults.getResults();
			if (results.size() > 0) {
				return previewResults;
			} else {
				return getValidValuePreview(profilingStoreClient, previewRequest);
			}
		}
		// Any other value type gets an empty preview.
		return getBlankPreview(previewRequest);
	}

	@Override
	public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest,
			List<String> rowIds) throws ProfilingException {
		// Given row ids, the parent's row preview is used; without them, only the valid range gets
		// special handling.
		if (CollectionUtils.isNotEmpty(rowIds)) {
			return super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
		} else if (previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalidrange")) {
			return getValidValuePreview(profilingStoreClient, previewRequest);
		}
		return super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
	}
}
