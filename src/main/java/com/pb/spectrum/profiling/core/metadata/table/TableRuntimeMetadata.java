package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.List;
import java.util.Map;

/**
 * Table level metadata. Entity-level (Table in this case) metadata is used to capture 
 * required metadata needed by the aggregators to perform the aggregation at 
 * the table level.
 */
public class TableRuntimeMetadata implements EntityRuntimeMetadata {

	private String runID;
	private TableAggregatorMetadata tableAggregatorMetadata;

	/**
	 * Column statistics keyed by column. Table aggregators that work on column statistics get this
	 * map. FrequencyBreakDown reads its size, so a null map makes getStats throw
	 * NullPointerException.
	 */
	private Map<String, List<Statistics>> columnStatisticsList;

	public Map<String, List<Statistics>> getColumnStatisticsList() {
		return columnStatisticsList;
	}

	public void setColumnStatisticsList(Map<String, List<Statistics>> columnStatisticsList) {
		this.columnStatisticsList = columnStatisticsList;
	}

	public TableAggregatorMetadata getTableAggregatorMetadata() {
		return tableAggregatorMetadata;
	}

	public void setTableAggregatorMetadata(TableAggregatorMetadata tableAggregatorMetadata) {
		this.tableAggregatorMetadata = tableAggregatorMetadata;
	}

	@Override
	public String getRunID() {
		return runID;
	}

	public void setRunID(String runID) {
		this.runID = runID;
	}
}
