/*
 * Reports the single detected data type of a field. getResults asks the inherited outlier logic
 * for type detection only and pulls the detected type out of the header of its tabular result. It
 * returns that type as a one-entry result with its own description, the index document count and
 * the inherited options, timed by a performance monitor.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

public class DataTypeDetector extends DataTypeOutlierAggregator {
	
    private Monitor dataTypeDetectionMonitor = MonitorFactory.createMonitor( "profiling-dataTypeDetectionMonitor" );
	
	@Override
	public AggregationResults getResults( AggregatorConfiguration aggregatorConfiguration ) throws ProfilingException {
		// start the monitor
		dataTypeDetectionMonitor.start();

		AggregationResults aggregationResults = super.getDataType(aggregatorConfiguration);
        // In detection mode the outlier result always carries this tabular entry, whose header
        // holds the most frequent type, or an empty string when no buckets come back.
        TabularStatsResults tabularStatsResults = (TabularStatsResults) aggregationResults.getResult( "pb.metadata.profiling.server.stats.outlierdatatype");
        String detectedDataType = (String)tabularStatsResults.getHeaders().get("pb.metadata.profiling.server.stats.validdatatype");
		AggregationResults derivedAggregationResults = new AggregationResultsImpl();
		//TODO: Do we need a separate resource string?
		derivedAggregationResults.addResult("pb.metadata.profiling.server.stats.detecteddatatype", detectedDataType);
		derivedAggregationResults.setDescription("pb.metadata.profiling.server.stats.description.detecteddatatype");
		derivedAggregationResults.setTotalRecordCount( aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount() );
		derivedAggregationResults.addOptions(aggregationResults.getOptions());
		// stop the monitor
		dataTypeDetectionMonitor.stop();

		return derivedAggregationResults;
	}//getResults()

}
