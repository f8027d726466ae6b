/*
 * Runs each table-level aggregator named in the table's runtime metadata against the profiling
 * store and turns the non-empty results into table statistics entities. getStats builds a new
 * configuration for each aggregator type and adds either the column statistics map or a field
 * count as an option, depending on the type. It then creates the aggregator through the factory
 * and passes any qualifying results to getTableStatistics, which fills the entity and stores the
 * results as JSON. getPreview hands the request to the aggregator that matches its type.
 */
package com.pb.spectrum.profiling.core.results;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.aggregator.table.FrequencyBreakDownAggregator;
import com.pb.spectrum.profiling.core.aggregator.table.TableLevelAggregator;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * For Table Level results generation.
 */
public class TableResultsGenerator implements ResultsGenerator {

	@Override
	public List<Statistics> getStats(ProfilingStoreClient profilingStoreClient, EntityRuntimeMetadata entityRuntimeMetadata)
			throws ProfilingException {

		List<Statistics> statisticsList = new ArrayList<Statistics>();
		// Callers must pass a TableRuntimeMetadata, since any other implementation fails here with
		// a ClassCastException; an empty aggregator type list returns an empty statistics list.
		TableRuntimeMetadata tableRuntimeMetadata = (TableRuntimeMetadata) entityRuntimeMetadata;
		TableAggregatorMetadata tableAggregatorMetadata = tableRuntimeMetadata.getTableAggregatorMetadata();
		List<String> aggregatorList = tableAggregatorMetadata.getAggregatorTypeList();

		for (String aggregatorType : aggregatorList) {

			// This is the default rule name for types that do not set their own below; it feeds
			// both the statistics ID and the rule name stored on the entity.
			String ruleName = "Internal Rule";

			// A new configuration is built for each type, so options added for one aggregator are
			// never seen by the next one.
			AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
			aggregatorConfiguration.setEsFieldSchema(tableAggregatorMetadata.getEsFieldSchema());
			aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);

			// Aggregators that work on column level statistics get them as an option
			if (aggregatorType.equals(ExtendedAggregatorType.TableLevelOutlier.name())) {
				// The outlier aggregator receives the whole column statistics map unchanged but
				// keeps the default rule name.
				aggregatorConfiguration.addOption(TableLevelAggregator.COLUMN_LEVEL_STATS,
						tableRuntimeMetadata.getColumnStatisticsList());
			} else if(aggregatorType.equals(ExtendedAggregatorType.TableLevelKeyStatisticsAggregator.name())) {
				// Key statistics and duplicate-record analysis each set their own rule name, which
				// changes the statistics ID built further down.
				ruleName = "Prof_Key_Analysis_Single";
				aggregatorConfiguration.addOption(TableLevelAggregator.COLUMN_LEVEL_STATS,
						tableRuntimeMetadata.getColumnStatisticsList());
			} else if(aggregatorType.equals(ExtendedAggregatorType.TableLevelDuplicateRecords.name())) {
                ruleName = "Prof_Duplicate_Record_Analysis";
                aggregatorConfiguration.addOption(TableLevelAggregator.COLUMN_LEVEL_STATS,
                        tableRuntimeMetadata.getColumnStatisticsList());
            } else if(aggregatorType.equals(ExtendedAggregatorType.FrequencyBreakDown.name())) {
				// Frequency breakdown receives only the number of entries in the column statistics
				// map, not the map itself; for example, a map with five entries gives a field
				// count of 5.
				aggregatorConfiguration.addOption(FrequencyBreakDownAggregator.PROP_FIELD_COUNT, tableRuntimeMetadata.getColumnStatisticsList().size());
			}

			// The factory result is cast to TableLevelAggregator, so every type name in the list
			// must map to a table-level implementation.
			TableLevelAggregator aggregator = (TableLevelAggregator) AggregatorFactory.createAggregator(aggregatorType);
			AggregationResults aggregationResults = aggregator.getResults(aggregatorConfiguration);

			// For the Malformed type, a description key, a header-name key and a
			// percentageRequired=false flag are attached before serialization, so they end up in
			// the stored JSON.
			if(aggregationResults != null && aggregatorType.equals(ExtendedAggregatorType.Malformed.getValue())) {
				aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.malformedfrequencydescription");
				aggregationResults.addOption("headerName", "pb.metadata.profiling.charts.patternChart.categoryColumn");
				aggregationResults.addOption("percentageRequired", false);
			}

			// Results that are null or report zero total records are dropped, so an aggregator
			// with nothing to count adds no entry to the list.
			if(aggregationResults != null && aggregationResults.getTotalRecordCount() > 0) {
				// The statistics ID is derived from the rule name and the type; for example, the
				// key statistics aggregator gets its ID from Prof_Key_Analysis_Single combined
				// with its type name.
				statisticsList.add(getTableStatistics(tableRuntimeMetadata.getRunID(), aggregationResults, tableAggregatorMetadata.getEsFieldSchema().getIndexFieldName(),
						ProfilingUtil.getStatsID(ruleName, aggregatorType), aggregator.getName(), ruleName, aggregatorType));
			}
		}

		return statisticsList;
	}

	/**
	 * A preview needs no table metadata, because the aggregator type in the request alone selects
	 * the aggregator.
	 */
	@Override
	public PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest previewRequest) throws ProfilingException {

		Aggregator aggregator = AggregatorFactory.createAggregator(previewRequest.getAggregatorType());
		return aggregator.getPreview(client, previewRequest);
	}


	/**
	 * Copies the run, rule, type, name, ID and store field onto a new entity, keeping both the
	 * results object and its JSON form; a serialization failure is rethrown as a
	 * ProfilingException.
	 */
	private TableStatisticsEntity getTableStatistics(String runID, AggregationResults aggregationResults, String esFieldName,
			String statsId, String statsName, String ruleName, String aggregatorType) throws ProfilingException {
		TableStatisticsEntity ts = new TableStatisticsEntity();
		ts.setProfileTableRunId(runID);
		ts.setAggregationResults(aggregationResults);
		ts.setAggregatorType(aggregatorType);
		ts.setRuleName(ruleName);
		ts.setStatisticsName(statsName);
		ts.setStatisticsID(statsId);
		ts.setProfilingStoreFieldName(esFieldName);
		// The JSON is captured after any Malformed options were added in getStats, so it reflects
		// those additions.
		ObjectMapper mapper = new ObjectMapper();
		try {
			ts.setStatisticsAsJSON(mapper.writeValueAsString(aggregationResults));
		} catch (JsonProcessingException e) {
			throw new ProfilingException(e);
		}
		return ts;
	}
}
