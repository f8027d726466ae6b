package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.range.Range;
import org.opensearch.search.aggregations.bucket.range.RangeAggregationBuilder;

/**
 * This is a table level stats generator which creates a frequency breakdown
 * based on the null counts for each field in a dataset. If the count is 0 then
 * it is perfect, if count is the number of columns in the dataset then it is
 * worst.
 *
 */
public class FrequencyBreakDownAggregator implements TableLevelAggregator
{

	/**
	 * Upper limit on the number of buckets, Perfect included. It is also the rollup point: once
	 * the loop reaches the fifth range, that range takes every higher null count.
	 */
	private static final int ROW_LEVEL_BREAK_DOWN_COUNT = 6;
	/**
	 * Option key for the number of fields. getResults casts it straight to Integer, so it must be
	 * set and must hold an Integer.
	 */
	public static final String PROP_FIELD_COUNT = "FieldCount";

	//@formatter:off
	private static final String[] breakDownOfSix   = new String[] { "Perfect", "Good", "Average", "OK", "Bad",  "Worst" };
	private static final String[] breakDownOfFive  = new String[] { "Perfect", "Good",              "OK", "Bad",  "Worst" };
	private static final String[] breakDownOfFour  = new String[] { "Perfect", "Good",                    "Bad",  "Worst" };
	private static final String[] breakDownOfThree = new String[] { "Perfect", "Good",                            "Worst" };
	private static final String[] breakDownOfTwo   = new String[] { "Perfect",                                    "Worst" };
	//@formatter:on

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException
	{
		/* Rollup points to the last bucket in the range that will contain all the data from the end of the range */
		int rollup = ROW_LEVEL_BREAK_DOWN_COUNT;
		int low = 0;
		// Per-row null counts are expected to run from 0 up to this field count.
		int high = (Integer) aggregatorConfiguration.getOption(PROP_FIELD_COUNT);

		/* The result that we will return to the caller at the end */
		AggregationResultsImpl rangeAggregationResults = new AggregationResultsImpl();

		/* The step between each range */
		int step;

		/* Lets select the most convenient label for the range */
		String[] labels;
		// The label set shrinks when there are too few fields for six buckets. A count of 0 or
		// less falls to the default, but the loop then adds nothing, so only Perfect is requested.
		switch (high - low)
		{
			case 1:
			case 2:
				labels = breakDownOfTwo;
				break;
			case 3:
				labels = breakDownOfThree;
				break;
			case 4:
				labels = breakDownOfFour;
				break;
			case 5:
				labels = breakDownOfFive;
				break;
			default:
				labels = breakDownOfSix;
				break;
		}

		/* Lets start with the dominating case */
		RangeAggregationBuilder builder = AggregationBuilders.range("range")
				.field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).addRange(labels[0], 0, 1);
		/* Calculate the span of each subsequent range */
		step = (high - low) / (rollup - 1);
		/* Lets make sure we figure out at least one range */
		if (step == 0)
		{
			step = 1;
		}

		// Perfect already covers [0,1). Range bounds are from-inclusive and to-exclusive, so the
		// remaining ranges start at a count of 1.
		low = low + 1;
		boolean insertedLast = false;
		int rangeStart = low;
		int rangeEnd = low;

		for (int i = 1; rangeEnd <= high; i++, rangeEnd++)
		{
			// This closes the last range either at the rollup point or once the next count would
			// reach the field count. With 10 fields the step is 2, giving Perfect [0,1), Good
			// [1,3), Average [3,5), OK [5,7), Bad [7,9), Worst [9,11). With 3 fields the step is
			// raised to 1, giving Perfect [0,1), Good [1,2), Worst [2,4).
			if (rangeEnd == rollup - 1 || rangeEnd + 1 >= high)
			{
				/* For the last category lets capture all the remaining data */
				step = high - rangeStart + 1;
				// The step is recomputed so the last range ends at field count + 1. Because the
				// upper bound is exclusive, this keeps rows where every field is null.
				rangeEnd += step;
				insertedLast = true;
			}
			// The index stays within the labels. For 2 to 5 fields the last range is added at i =
			// fields - 1, and for more fields at i = 5.
			builder.addRange(labels[i], rangeStart, rangeStart + step);
			if (insertedLast)
			{
				break;
			}
			rangeStart += step;
		}

		SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, builder);
		Range range = searchResponse.getAggregations().get("range");
		for (Range.Bucket entry : range.getBuckets())
		{
			rangeAggregationResults.addResult(entry.getKeyAsString(), entry.getDocCount());
		}
		rangeAggregationResults.setTotalRecordCount(
				aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
		rangeAggregationResults
				.setDescription("pb.metadata.profiling.server.stats.description.rowlevelfrequencybreakdown");
		rangeAggregationResults.addOptions(aggregatorConfiguration.getOptions());
		return rangeAggregationResults;
	}

	/**
	 * Preview is not supported here. Only the request identifiers are echoed back, with no rows.
	 */
	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException
	{

		/**
		 * Preview not supported for this table level stats generator
		 */
		PreviewResults previewResults = new PreviewResults();
		previewResults.setStatsName(previewRequest.getStatsName());
		previewResults.setPreviewFor(previewRequest.getPreviewFor());
		previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
		return previewResults;
	}

	@Override
	public String getName()
	{
		return "pb.metadata.profiling.server.stats.rowlevelfrequencybreakdown";
	}

}
