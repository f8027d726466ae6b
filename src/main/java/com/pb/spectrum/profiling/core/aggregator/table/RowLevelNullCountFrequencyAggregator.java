/*
 * Reports the Frequency aggregator's results unchanged, apart from a row-level null-count
 * description and the configuration's options.
 */
package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

public class RowLevelNullCountFrequencyAggregator implements TableLevelAggregator
{

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException
	{
		// The Frequency result object itself is returned, so the description and options are set
		// directly on it.
		AggregationResultsImpl aggregationResults = (AggregationResultsImpl) AggregatorFactory
				.createAggregator(AggregatorType.Frequency.toString()).getResults(aggregatorConfiguration);
		aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.rowlevelnullcountfrequency");
		aggregationResults.addOptions(aggregatorConfiguration.getOptions());
		return aggregationResults;
	}

	@Override
	public String getName()
	{
		return "pb.metadata.profiling.server.stats.rowlevelnullcountfrequency";
	}

}
