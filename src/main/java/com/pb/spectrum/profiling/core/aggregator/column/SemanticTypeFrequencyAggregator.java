/*
 * Merges predicted semantic type frequencies from several semantic rules into one result and
 * previews records for a chosen type. getResults reads the per-rule statistics passed in the
 * SEMANTIC_STATS option and copies each detected type's frequency value under its type name. It
 * also records which store field each type came from, plus any preview value mappings. getPreview
 * uses these two recorded maps to point the request at the right field and value before handing it
 * to the frequency preview.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.column.string.FrequencyAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.util.StringUtils;

public class SemanticTypeFrequencyAggregator extends FrequencyAggregator {
	
	public static final String ALL_SEMANTIC_ENTITIES = "AllSemanticEntities";
	private static final String PREVIEW_FIELDS_INFO = "PreviewFieldsInfo";
	private static final String PREVIEW_VALUES_INFO = "PreviewValuesInfo";
	
	public SemanticTypeFrequencyAggregator() {
		super();
	}
	
	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
		AggregationResults aggregationResults = new AggregationResultsImpl();
		Map<String, String> valueVsFieldName = new HashMap<String, String>();
		
		// Map from rule to a map from field to statistics; the option has to be present, since it
		// is iterated with no null check.
		Map<String, Map<String, ColumnStatisticsEntity>> semanticRuleStats = (Map<String, Map<String, ColumnStatisticsEntity>>) aggregatorConfiguration.getOption(SemanticTypeOutlierAggregator.SEMANTIC_STATS);
		
		for (Entry<String, Map<String, ColumnStatisticsEntity>> ruleWiseSemanticStats : semanticRuleStats.entrySet()) {
			ColumnStatisticsEntity columnStatisticsEntity = ruleWiseSemanticStats.getValue().get(SemanticTypeOutlierAggregator.PREDICTED_SEMANTIC_TYPE);					//Get ColumnStatisticsEntity for PredictedSemanticType field
			
			for (Entry<String, Object> detectedResults : columnStatisticsEntity.getAggregationResults().getResults().entrySet()) {			//Iterate the PredictedSemanticType field stats and create one aggregationResults to send back
				// The Invalid bucket is left out, so it gets neither a result nor a field mapping;
				// a type seen under several rules keeps the field name of the last rule iterated.
				if(!detectedResults.getKey().equals("Invalid")) {
					String detectedSemanticType = detectedResults.getKey();
					String detectedFieldName = columnStatisticsEntity.getProfilingStoreFieldName();

					aggregationResults.addResult(detectedSemanticType, detectedResults.getValue());
					valueVsFieldName.put(detectedSemanticType, detectedFieldName);
				}
			}

			// copy over preview mappings if they exist
			Object previewMappings = columnStatisticsEntity.getAggregationResults().getOptions(PREVIEW_VALUE_MAPPINGS);
			// PREVIEW_VALUES_INFO is created for the first rule that has mappings and extended by
			// later ones; with putAll, a later rule's mapping for the same key wins.
			if (null != previewMappings) {
				Object targetPreviewMappings = aggregationResults.getOptions(PREVIEW_VALUES_INFO);
				if (null == targetPreviewMappings) {
					aggregationResults.addOption(PREVIEW_VALUES_INFO, new HashMap());
				}
				Map<String,String> targetPreviewToFieldMapping = (Map<String, String>) aggregationResults.getOptions(PREVIEW_VALUES_INFO);
				targetPreviewToFieldMapping.putAll((Map<? extends String, ? extends String>) previewMappings);
			}
		}
		
		aggregationResults.addOption(PREVIEW_FIELDS_INFO, valueVsFieldName);			//Add PreviewFieldsInfo preview option to aggregationResults
		aggregationResults.addOptions(aggregatorConfiguration.getOptions());			//Add other options to aggregationResults
		// Returns null instead of an empty result when every rule held only Invalid or nothing.
		return (aggregationResults.getResults().size()>0) ? aggregationResults : null;
	}
	
	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
		Map<String, String> valueVsFieldName = (Map<String, String>) previewRequest.getStatisticsOptions().get(PREVIEW_FIELDS_INFO);
		// The field is looked up with the semantic type as the request first arrives, before the
		// value below may be rewritten; a type missing from the map gives a null field name.
		String fieldName = valueVsFieldName.get(previewRequest.getValue());

		// When needed, reinterpret the preview value component
		Object previewValues = previewRequest.getStatisticsOptions().get(PREVIEW_VALUES_INFO);
		if (null != previewValues) {
			Map<String, String> previewValuesMap = (Map<String, String>) previewValues;
			String targetValue = previewValuesMap.get(previewRequest.getValue());
			// A null or empty mapping leaves the value unchanged.
			if (!StringUtils.isEmpty(targetValue)) {
				previewRequest.setValue(targetValue);
			}
		}

		// The request is changed in place, so the inherited preview queries this field and the
		// possibly rewritten value.
		previewRequest.setFieldName(fieldName);
		
		return super.getPreview(profilingStoreClient, previewRequest);
	}
}
