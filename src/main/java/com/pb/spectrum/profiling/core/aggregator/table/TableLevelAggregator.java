package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.profiling.core.aggregator.Aggregator;

/**
 * Generates table level statistics
 *
 */
public interface TableLevelAggregator extends Aggregator
{

	/**
	 * Option key for the per-column statistics map, from column name to a list of Statistics.
	 * TableLevelDuplicateRecordsAggregator reads it.
	 */
	String COLUMN_LEVEL_STATS = "ColumnLevelStats";

	/**
	 * Name of this Aggregation calculator
	 *
	 * @return the name of this aggregator
	 */
	String getName();

}
