/*
 * Builds the statistics for malformed records of one profiling run. It describes a table-level
 * request that asks only for the Malformed aggregator type, under the given run ID and field
 * schema. That request and the store client are then handed to TableResultsGenerator.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;

import java.util.ArrayList;
import java.util.List;

public class MalformedStatisticsGenerator {
	private ESFieldSchema esFieldSchema;
	private ProfilingStoreClient profilingStoreClient;
	private String profileTableRunID;

	public MalformedStatisticsGenerator(ProfilingStoreClient profilingStoreClient, ESFieldSchema esFieldSchema, String profileTableRunID) {
		this.profilingStoreClient = profilingStoreClient;
		this.esFieldSchema = esFieldSchema;
		this.profileTableRunID = profileTableRunID;
	}

	public List<Statistics> createStats() throws ProfilingException {

		TableRuntimeMetadata tableRuntimeMetadata = new TableRuntimeMetadata();
		tableRuntimeMetadata.setRunID(profileTableRunID);

		TableAggregatorMetadata tableAggregatorMetadata = new TableAggregatorMetadata();
		tableAggregatorMetadata.setEsFieldSchema(esFieldSchema);
		// Only the Malformed type is added, so getStats is asked for malformed-record statistics
		// and no other aggregator.
		tableAggregatorMetadata.addAggregatorTypeList(ExtendedAggregatorType.Malformed.toString());

		tableRuntimeMetadata.setTableAggregatorMetadata(tableAggregatorMetadata);

		TableResultsGenerator tableResultsGenerator = new TableResultsGenerator();
		// The returned collection is copied into a new ArrayList, so the caller gets its own
		// mutable list.
		return new ArrayList<Statistics>(tableResultsGenerator.getStats(profilingStoreClient, tableRuntimeMetadata));
	}
}
