/*
 * Produces statistics for a virtual column by running, for each rule attached to the field, every
 * aggregator that the rule declares, and converting the typed results into virtual column
 * statistics entities. getStats joins the per-rule lists returned by getRuleAggregationResults.
 * That method reuses one configuration and swaps in each aggregator's field schema.
 * convertAggregationToStatistics then copies the rule, field, chart and input field details onto
 * the entity and serializes both the results and the input fields as JSON. getPreview hands the
 * request to the aggregator named in it.
 */
package com.pb.spectrum.profiling.core.results;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.AggregatorInfo;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Results generation for virtual columns.
 *
 */
public class VirtualColumnResultGenerator implements ResultsGenerator {

	/**
	 * Method used to execute the rules created
	 *
	 * @param profilingStoreClient
	 *            Profiling store client
	 * @param entityRuntimeMetadata
	 *            Field runtime metadata holding the aggregators per rule
	 * @return List of statistics
	 * @throws ProfilingException
	 */
	@Override
	public List<Statistics> getStats(ProfilingStoreClient profilingStoreClient,
			EntityRuntimeMetadata entityRuntimeMetadata) throws ProfilingException {
		// The cast requires a FieldRuntimeMetadata, and the later conversion also casts it to
		// VirtualFieldRuntimeMetadata, so the runtime object must satisfy both casts.
		FieldRuntimeMetadata fieldRuntimeMetadata = (FieldRuntimeMetadata) entityRuntimeMetadata;
		List<Statistics> columnStatistics = new ArrayList<Statistics>();
		// Results are appended rule by rule in list order, so each rule's statistics stay together
		// in the returned list.
		for (FieldAggregatorMetadata fieldAggregatorMetadata : fieldRuntimeMetadata.getFieldAggregatorMetadataList())
			columnStatistics.addAll(getRuleAggregationResults(profilingStoreClient, fieldAggregatorMetadata,
					fieldRuntimeMetadata, entityRuntimeMetadata.getRunID()));
		return columnStatistics;
	}

	/**
	 * Retrieve the aggregation results for all the aggregators related to a
	 * rule
	 *
	 * @param fieldAggregatorMetadata
	 *            Aggregators of the rule
	 * @return List
	 * @throws ProfilingException
	 */
	private List<VirtualColumnStatisticsEntity> getRuleAggregationResults(
			ProfilingStoreClient profilingStoreClient, FieldAggregatorMetadata fieldAggregatorMetadata,
			FieldRuntimeMetadata fieldRuntimeMetadata, String runId) throws ProfilingException {

		List<AggregatorInfo> aggregatorInfoList = fieldAggregatorMetadata.getAggregatorInfoList();
		List<VirtualColumnStatisticsEntity> virtColumnStatisticsList = new ArrayList<VirtualColumnStatisticsEntity>();
		AggregationResults aggregationResults = null;
		// One configuration serves every aggregator of the rule: the store client is set once, and
		// only the field schema changes from one aggregator to the next.
		AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
		aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);

		for (AggregatorInfo aggregatorInfo : aggregatorInfoList) {

			ESFieldSchema esFieldSchema = aggregatorInfo.getEsFieldSchema();
			aggregatorConfiguration.setEsFieldSchema(esFieldSchema);
			RuleAggregator ruleAggregator = aggregatorInfo.getRuleAggregator();
			// The aggregator is selected by the string form of the AggregatorType that the rule
			// declares.
			Aggregator aggregator = AggregatorFactory.createAggregator(ruleAggregator.aggregatorType().toString());

			// Each aggregator reads the field schema that belongs to its own AggregatorInfo, so
			// aggregators within one rule can target different store fields.
			aggregationResults = aggregator.getResults(aggregatorConfiguration);

			// A result without a type is treated as producing nothing and is left out of the list.
			if (aggregationResults.getType() != null) {
				// The statistics ID joins the rule name with the aggregator's declared name, and
				// the rule's label id becomes the statistics name.
				virtColumnStatisticsList.add(convertAggregationToStatistics(runId, aggregationResults,
						fieldAggregatorMetadata.getRuleName(), fieldRuntimeMetadata,
						ProfilingUtil.getStatsID(fieldAggregatorMetadata.getRuleName(), ruleAggregator.aggregatorName()),
						ruleAggregator.labelId(), esFieldSchema.getIndexFieldName(), ruleAggregator.aggregatorType(),
						ruleAggregator.chartType(), ruleAggregator.description()));
			}

		}

		return virtColumnStatisticsList;

	}

	/**
	 * Convert AggregationResults to Statistics object
	 *
	 * @param aggregationResults
	 * @param ruleName
	 * @param statName
	 * @return Statistics
	 * @throws ProfilingException
	 */
	private VirtualColumnStatisticsEntity convertAggregationToStatistics(String runID,
			AggregationResults aggregationResults, String ruleName, FieldRuntimeMetadata fieldRuntimeMetadata,
			String statsId, String statName, String profilingStoreFieldName, AggregatorType aggregatorType,
			ChartsType chartsType, String description) throws ProfilingException {

		// This cast assumes that every aggregator returns AggregationResultsImpl; any other
		// implementation fails here with a ClassCastException.
		AggregationResultsImpl aggregationResultsImpl = (AggregationResultsImpl) aggregationResults;

		VirtualColumnStatisticsEntity columnStatistics = new VirtualColumnStatisticsEntity();
		// The statistics name holds the label id.
		columnStatistics.setStatisticsName(statName);
        // The rule's description is written onto the results object itself before serialization,
        // so it is included in the stored JSON.
        aggregationResultsImpl.setDescription(description);

		columnStatistics.setRuleName(ruleName);
		columnStatistics.setVirtualColumnName(
				fieldRuntimeMetadata.getFieldName());
		// This value is replaced a few steps below by the rule's declared aggregator type, which
		// is the type the entity finally keeps.
		columnStatistics.setAggregatorType(aggregationResultsImpl.getType());
		columnStatistics.setAggregationResults(aggregationResultsImpl);
		columnStatistics.setProfilingStoreFieldName(profilingStoreFieldName);
		columnStatistics.setStatisticsID(statsId);
		columnStatistics.setAggregatorType(aggregatorType.toString());
		columnStatistics.setProfileTableRunId(runID);
		// The input fields are stored twice: once here as an object and once below as JSON.
		columnStatistics.setInputFields(((VirtualFieldRuntimeMetadata) fieldRuntimeMetadata).getInputFields());
		columnStatistics.setChartType(chartsType.toString());
		// Both the results and the input fields are serialized; if either fails, the error is
		// wrapped in a ProfilingException and no entity is returned.
		ObjectMapper mapper = new ObjectMapper();
		try {
			columnStatistics.setStatisticsAsJSON(mapper.writeValueAsString(aggregationResultsImpl));
			columnStatistics.setInputFieldsAsJson(
					mapper.writeValueAsString(((VirtualFieldRuntimeMetadata) fieldRuntimeMetadata).getInputFields()));
		} catch (JsonProcessingException e) {
			throw new ProfilingException(e);
		}
		return columnStatistics;
	}

	/**
	 * Method used to fetch preview data multi column aggregation
	 *
	 * @param previewRequest
	 *            PreviewRequest
	 * @return PreviewResults
	 * @throws ProfilingException
	 */
	@Override
	public PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest previewRequest)
			throws ProfilingException {

		// A preview needs no field metadata, because the aggregator type in the request alone
		// decides which aggregator builds it.
		Aggregator aggregator = AggregatorFactory.createAggregator(previewRequest.getAggregatorType());
		return aggregator.getPreview(client, previewRequest);
	}

}
