package com.pb.spectrum.profiling.core.aggregator.column;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.rule.common.RulesLookupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * Treats every data type that is less frequent than the predominant type of a field as an outlier.
 */
public class DataTypeOutlierAggregator extends OutlierAggregator {
	
    private Monitor dataTypeOutlierMonitor = MonitorFactory.createMonitor( "profiling-dataTypeOutlierMonitor" );
    
    private static final String PREVIEW_VALUE_MAPPINGS = "PreviewValueMappings";
    
    /*
	 * Implements the computation of important and relevant statistics from the analyzer results.
	 * @see com.pb.spectrum.profiling.core.aggregator.Aggregator#getResults(com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration)
	 */
	@Override
	public AggregationResults getResults( AggregatorConfiguration aggregatorConfiguration ) throws ProfilingException {
		// start the monitor
		dataTypeOutlierMonitor.start();

		// Detection is off here, so the result is null when the field shows a single type and no
		// outliers are found.
		AggregationResults aggregationResults = this.get3SigmaFrequencyOutliers( aggregatorConfiguration, false );
		//TODO: Add the 3 sigma with bad records included
		//TODO: Add quartile outliers
		if( null != aggregationResults ){
			aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outlierdatatype");
			String fieldName = (String)aggregatorConfiguration.getOption(OUTLIER_FIELD_NAME);
			if(fieldName != null) {
				//Store the field name. This is used later in Outlier Tool tip 
				aggregationResults.addOption(OUTLIER_FIELD_NAME, fieldName);
			}
	        String label = (String)aggregatorConfiguration.getOptions().get("OutlierStatsValueLabel");
	        if (null != label)
	        	aggregationResults.addOption("OutlierStatsValueLabel", label);
		}
		// stop the monitor
		dataTypeOutlierMonitor.stop();

		return aggregationResults;
	}

	/*
	 * An implementation of get3SigmaFrequencyOutliers for data type detection
	 */
	protected AggregationResults getDataType( AggregatorConfiguration aggregatorConfiguration ) throws ProfilingException {
		return get3SigmaFrequencyOutliers(aggregatorConfiguration, true);
	}
	
	/*
	 * In most cases, the dataset should have records that are of the same type. However, data being scanned could have been 
	 * stored in a malformed way. As a result, values in the "wrong" type could be the predominant values stored in the index.
	 * For example, a column containing a telephone number might lead one to believe that the data in the column is a number
	 * when in reality most of the numbers are strings. This function will determine the main type that should be assigned to the
	 * column and return the values of other types so that the model developer can make the corrections if so desired.
	 */
	private AggregationResults get3SigmaFrequencyOutliers(AggregatorConfiguration aggregatorConfiguration, boolean detectType) throws ProfilingException {
		AggregationResults aggregationResults = null;
	    // Each terms bucket is one stored data type, or a lookup code, with a count
	    // sub-aggregation. No size is set, so only the aggregation's default number of top buckets
	    // is considered.
	    AggregationBuilder aggregationBuilder = AggregationBuilders.terms("Frequency").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).subAggregation(AggregationBuilders.count("count").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()));
		SearchResponse searchResponse  = this.getSearchResponseForAggregation(aggregatorConfiguration,null,null,aggregationBuilder);
	    Aggregations aggs = searchResponse.getAggregations();
	    Terms frequency = aggs.get("Frequency");
		List<? extends Terms.Bucket> buckets = frequency.getBuckets();
		List<Object[]> dataTypeOutliers = new ArrayList<>();
		long totalOutlierCount = 0;
		// Determine the data type
		long maxCount = 0;
		// The type stays "" when there are no buckets, and then no outliers are produced.
		String detectedDataType = "";
		//TODO: Revisit this calculation when we add more data types
		for( Terms.Bucket bucket : buckets) {
			// The comparison is strictly greater-than, so the first bucket to reach the highest
			// count leads. Ties are settled in the second loop.
			if (bucket.getDocCount() > maxCount) {
				maxCount = bucket.getDocCount();
				//Compute the data type
				if( (null != aggregatorConfiguration.getEsFieldSchema().getLookupKey()) && ( !"".equals(aggregatorConfiguration.getEsFieldSchema().getLookupKey())) ) {
					Object previewValuesMapping = aggregatorConfiguration.getOption(PREVIEW_VALUE_MAPPINGS);
					if(null == previewValuesMapping) {
						aggregatorConfiguration.addOption(PREVIEW_VALUE_MAPPINGS, new HashMap<>());
					}
					detectedDataType = RulesLookupManager.valueAt(aggregatorConfiguration.getEsFieldSchema().getLookupKey(), bucket.getKeyAsNumber().intValue() );
					Map<String, String> previewValueToFieldValueMap = (Map<String, String>) aggregatorConfiguration.getOption(PREVIEW_VALUE_MAPPINGS);
					previewValueToFieldValueMap.put(detectedDataType, bucket.getKeyAsString());				} else 
					detectedDataType = bucket.getKeyAsString();
			}
		} //for
		for( Terms.Bucket bucket : buckets) {
			String outlierDataType = "";
			//Get the outlier data type
			if( (null != aggregatorConfiguration.getEsFieldSchema().getLookupKey()) && ( !"".equals(aggregatorConfiguration.getEsFieldSchema().getLookupKey())) ) {
				outlierDataType = RulesLookupManager.valueAt(aggregatorConfiguration.getEsFieldSchema().getLookupKey(), bucket.getKeyAsNumber().intValue() );
			} else 
				outlierDataType = bucket.getKeyAsString();
			//If the frequency is less than the most frequent data type, it is an outlier
			if( bucket.getDocCount() < maxCount) {
				List<Object> outlierArray = new ArrayList<>();
				outlierArray.add(outlierDataType);
				outlierArray.add(bucket.getDocCount());
				totalOutlierCount += bucket.getDocCount();
				dataTypeOutliers.add(outlierArray.toArray(new Object[outlierArray.size()]));
			} else if( bucket.getDocCount() == maxCount && !outlierDataType.equals(detectedDataType)) {
				//Same frequency as the detected data type: prefer string as the detected type
				if( outlierDataType.equals("string")){
					String t = outlierDataType;
					outlierDataType = detectedDataType;
					detectedDataType = t;
				}
				List<Object> outlierArray = new ArrayList<>();
				outlierArray.add(outlierDataType);
				outlierArray.add(bucket.getDocCount());
				totalOutlierCount += bucket.getDocCount();
				dataTypeOutliers.add(outlierArray.toArray(new Object[outlierArray.size()]));
			}
		} //for
		
		// Outlier mode builds a result only when at least one outlier row exists.
		if(!detectType){
			if(dataTypeOutliers.size() > 0 ) {
				TabularStatsResults tabularStatsResults = new TabularStatsResults();
				tabularStatsResults.setGridLabels(this.getLabels(aggregatorConfiguration));
				tabularStatsResults.setValues(dataTypeOutliers);
				tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.validdatatype", detectedDataType);
				tabularStatsResults.setTotalOutlierCount(totalOutlierCount);
				aggregationResults = new AggregationResultsImpl();
				// TODO: Should detected data type go to the statistics results?
				aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierdatatype", tabularStatsResults);
				// The valid-range entry is replaced by validdatatype, so previews are offered by
				// data type instead of by range.
				Map<String,String> previewValueInfo = super.getPreviewValueInfo(aggregatorConfiguration);
				previewValueInfo.remove("pb.metadata.profiling.server.stats.outliervalidrange");
				previewValueInfo.put("pb.metadata.profiling.server.stats.validdatatype", "pb.metadata.profiling.server.stats.validdatatype");
				aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierpreviewvalueinfo", previewValueInfo);
				aggregationResults.setTotalRecordCount( aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount() );
				aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outlierdatatype");//TODO: Can we add this line to AbstractAggregationResults constructor? It is getting tedious
				aggregationResults.addOptions(aggregatorConfiguration.getOptions());//TODO: Can we add this line to AbstractAggregationResults constructor? It is getting tedious
			}
		} else {
			// Detection mode always returns a result that holds only the validdatatype header,
			// with no rows or counts.
			aggregationResults = new AggregationResultsImpl();
			TabularStatsResults tabularStatsResults = new TabularStatsResults();
			tabularStatsResults.addHeader("pb.metadata.profiling.server.stats.validdatatype", detectedDataType);
			aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierdatatype", tabularStatsResults);
			aggregationResults.addOptions(aggregatorConfiguration.getOptions());//TODO: Can we add this line to AbstractAggregationResults constructor? It is getting tedious
		}
		return aggregationResults;
	}
	
	//TODO: implement this
	private AggregationResults getQuartileOutliers( AggregatorConfiguration aggregatorConfiguration, int sigma ) {
		return null;
	}
	
	@Override
	public PreviewResults getValidValuePreview(ProfilingStoreClient profilingStoreClient,PreviewRequest previewRequest) throws ProfilingException{
		// This calls the parent preview directly, so it does not re-enter the dispatch in
		// getPreview below.
		return super.getPreview(profilingStoreClient,previewRequest);
	}
	
	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException{
		// Outlier values, the configured outlier field name and an empty value type all use the
		// parent preview. validdatatype uses the valid value preview, and any other type gets a
		// blank preview.
		if((previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalue")||
				previewRequest.getValueType().equals(previewRequest.getStatisticsOptions().get(OUTLIER_FIELD_NAME)) ||
				previewRequest.getValueType().isEmpty())){
			return super.getPreview(profilingStoreClient, previewRequest);
		}else if(previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.validdatatype")) {
			return this.getValidValuePreview(profilingStoreClient, previewRequest);
		}
		return getBlankPreview(previewRequest);
	}
}//DataTypeOutlierAggregator
