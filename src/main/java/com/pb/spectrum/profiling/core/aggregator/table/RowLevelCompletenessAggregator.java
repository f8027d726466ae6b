/*
 * Turns the Frequency aggregator's per-row counts into a two-bucket completeness summary and
 * serves previews for either bucket. getResults reads the frequency key "0" as complete rows and
 * adds up every other key as incomplete rows. getPreview maps the complete label back to the
 * frequency value "0" and hands off to the Frequency aggregator. The incomplete label is answered
 * here with a range query for values from 1 up to the number of required fields.
 */
package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;

public class RowLevelCompletenessAggregator implements TableLevelAggregator
{

	public static final String LABEL_COMPLETENESS = "Complete Rows";
	public static final String LABEL_NULL = "Incomplete Rows";

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException
	{
		// The Frequency aggregator runs with this same configuration, and its result keys are
		// strings. If there is no "0" key, complete rows fall back to zero.
		AggregationResultsImpl aggregationResults = (AggregationResultsImpl) AggregatorFactory
				.createAggregator(AggregatorType.Frequency.toString()).getResults(aggregatorConfiguration);
		AggregationResultsImpl rowLevelCompletenessResults = new AggregationResultsImpl();
		rowLevelCompletenessResults.setTotalRecordCount(aggregationResults.getTotalRecordCount());
		long count = 0L;
		Object completeRowCount = aggregationResults.getResults().get("0") == null ? 0L
				: aggregationResults.getResults().get("0");
		rowLevelCompletenessResults.addResult(LABEL_COMPLETENESS, completeRowCount);
		// Worked case: frequency results {"0": 70, "1": 20, "3": 10} give Complete Rows 70 and
		// Incomplete Rows 20 + 10 = 30.
		for (Map.Entry<String, Object> mapEntry : aggregationResults.getResults().entrySet())
		{
			if (!mapEntry.getKey().equals("0"))
			{
				// Every count under a key other than "0" must be a Long here, or the cast throws
				// ClassCastException.
				long val = (Long) mapEntry.getValue();
				count = count + val;
			}
		}
		rowLevelCompletenessResults.addResult(LABEL_NULL, count);
		rowLevelCompletenessResults
				.setDescription("pb.metadata.profiling.server.stats.description.rowlevelcompleteness");
		rowLevelCompletenessResults.addOptions(aggregatorConfiguration.getOptions());
		return rowLevelCompletenessResults;
	}

	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException
	{
		String value = previewRequest.getValue();
		switch (value)
		{
			case LABEL_COMPLETENESS:
				// The request is changed in place, so the Frequency preview receives the value "0"
				// rather than the label.
				previewRequest.setValue("0");
				return AggregatorFactory.createAggregator(AggregatorType.Frequency.toString())
						.getPreview(profilingStoreClient, previewRequest);

			case LABEL_NULL:
				return getMissingResults(profilingStoreClient, previewRequest);
			default:
				// Any value other than the two labels is rejected rather than forwarded.
				throw new ProfilingException(String.format(
						"%s is not a valid value to fetch the preview for Row Level Completeness",
						previewRequest.getValue()));
		}

	}

	private PreviewResults getMissingResults(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException
	{
		// This has to run before size is taken, because size is the gap between to and from. For
		// example, from 20 and to 50 asks for 30 hits starting at offset 20.
		ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
		int size = (previewRequest.getTo() - previewRequest.getFrom());
		String[] interestedFields = previewRequest.getRequiredFields()
				.toArray(new String[previewRequest.getRequiredFields().size()]);
		// Incomplete rows are those whose field value lies between 1 and the number of required
		// fields, both ends included. Only the required fields are fetched into each hit's source.
		QueryBuilder queryBuilder = QueryBuilders.rangeQuery(previewRequest.getFieldName()).gte(1)
				.lte(previewRequest.getRequiredFields().size());
		SearchResponse response = getSearchResponseForQuery(profilingStoreClient, queryBuilder,
				previewRequest.getFrom(), size, interestedFields, SearchType.DFS_QUERY_THEN_FETCH, false, null);
		PreviewResults previewResults = new PreviewResults();
		previewResults.setPreviewFor(previewRequest.getPreviewFor());
		previewResults.setStatsName(previewRequest.getStatsName());
		previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (SearchHit hit : response.getHits())
		{
			results.add(hit.getSourceAsMap());
		}
		previewResults.setResults(results);
		previewResults.setFrom(previewRequest.getFrom());
		previewResults.setTo(previewRequest.getTo());
		return previewResults;
	}

	@Override
	public String getName()
	{
		return "pb.metadata.profiling.server.stats.rowlevelcompleteness";
	}

}
