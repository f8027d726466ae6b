/*
 * Profiles field completeness against an OpenSearch index. getResults counts documents where the
 * field is null or missing with a missing aggregation. For string fields it also counts blank
 * values with a match query on the empty string, then derives the complete count from the indexed
 * document total. The preview methods return paged document sources for one of those three
 * categories, chosen by the request's value, which must equal one of the result labels getResults
 * adds. For the complete category, getCompletenessResults reads the live index mapping to decide
 * whether blank strings are excluded.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.Aggregations;
import org.opensearch.search.aggregations.bucket.missing.Missing;
import org.opensearch.search.aggregations.bucket.missing.MissingAggregationBuilder;

/**
 * Computes the frequency of null, blank and not null or blank values for a field.
 */
public class CompletenessAggregator implements Aggregator {

    /**
     * Makes the store calls in order: the missing aggregation, the indexed document count, and for
     * string fields a blank-value query; the labels added here ("Null", "Empty String",
     * "Complete") are the exact values getDataPreview switches on, so renaming one breaks preview.
     */
    @Override
	public AggregationResults getResults( AggregatorConfiguration aggregatorConfiguration ) throws ProfilingException {
	    //TODO: Add exception handling
	    //First, get missing count
	    MissingAggregationBuilder missingAggregationBuilder = AggregationBuilders.missing("NullOrMissingCount").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());
	    
        AggregationResults aggregationResults = new AggregationResultsImpl();

        //Execute the aggregation to get the missing count
        SearchResponse searchResponse = this.getSearchResponseForAggregation( aggregatorConfiguration, null, null, missingAggregationBuilder );
        Aggregations aggs = searchResponse.getAggregations();
        Missing missing = aggs.get("NullOrMissingCount");
        
        //Calculate the complete count
        aggregationResults.setTotalRecordCount( aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount() );
        aggregationResults.addResult("Null",missing.getDocCount());
        // Stays 0 for non-string fields, so the complete count then subtracts only the null count
        // and no "Empty String" result is added.
        long numberOfBlank = 0;
        if (aggregatorConfiguration.getEsFieldSchema().getType().equals("string")) {
	        //Now get the empty string count
		    QueryBuilder qb = QueryBuilders.matchQuery(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName(), "");
		    // Size 1 with no source fields: only the total hit count is read, not the hits
		    // themselves.
		    SearchResponse sr = this.getSearchResponseForQuery( aggregatorConfiguration, qb, null, 1, null, SearchType.QUERY_THEN_FETCH, false, null);
		    numberOfBlank = sr.getHits().getTotalHits().value;
 	        aggregationResults.addResult("Empty String",numberOfBlank);
        }
	    // Example: 1,000 indexed documents, 40 null and 60 blank give 940 - wait, 1,000 - (40 +
	    // 60) = 900 complete.
	    long completeCount = aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount() - (missing.getDocCount() + numberOfBlank);
	    aggregationResults.addResult("Complete",completeCount);
	    // Copies the configuration's options into the results so callers see the settings the
	    // statistic was computed with.
	    aggregationResults.addOptions(aggregatorConfiguration.getOptions());
	    return aggregationResults;
	}
    
    
    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // Requests that ask for "_profile_row_id" go to the interface's default preview; all
        // others, including a null field list, use the value-specific data preview with no row
        // ids.
        List<String> requiredFields = previewRequest.getRequiredFields();
        if (null != requiredFields && requiredFields.contains( "_profile_row_id"))
            return Aggregator.super.getPreview(profilingStoreClient, previewRequest);
        else
            return this.getDataPreview(profilingStoreClient, previewRequest, null);
    }
    
    
    //Overriding to add preview capability for single column statistics
    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        // The request's value must equal one of the labels getResults produced; anything else
        // throws ProfilingException, and a null value makes the string switch throw
        // NullPointerException.
        switch(previewRequest.getValue()) {
        case "Null":
            return this.getMissingResults(profilingStoreClient, previewRequest);
        case "Empty String":
        	// Rewrites the caller's request value to the empty string so the inherited preview
        	// matches blank values; the request is changed in place and still holds "" after this
        	// returns.
        	previewRequest.setValue("");
            return Aggregator.super.getPreview(profilingStoreClient, previewRequest);
        case "Complete":
            return this.getCompletenessResults(profilingStoreClient, previewRequest);
        default:
            throw new ProfilingException(String.format("%s is not a valid value to fetch the preview for Row Level Completeness", previewRequest.getValue()));
        }
    }
    
    
    /**
     * Get the completeness preview results (non missing values).
     * 
     * @param profilingStoreClient the store client
     * @param previewRequest the requested preview
     * @return a preview of the non missing values
     * @throws ProfilingException if any exceptions
     */
    private PreviewResults getCompletenessResults(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor( previewRequest.getPreviewFor() );
        previewResults.setStatsName( previewRequest.getStatsName() );
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        try {
            // Must run before size is derived, since size is to minus from; for example from 20
            // and to 70 give a page of 50 hits starting at offset 20.
            ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
            int size = previewRequest.getTo() - previewRequest.getFrom();
            
    	    RestHighLevelClient client = profilingStoreClient.getHighLevelRestClient();
            RestClient lowLevelClient = client.getLowLevelClient();
            
            // The field type is read from the live index mapping because this path receives only
            // the store client and the request, not an aggregator configuration.
            String actualIndexName = previewRequest.getIndexConfiguration().getIndexName();
            String endpoint = "/"+actualIndexName +"/_mapping";
            String jsonString = "";
            // The GET mapping request carries an empty JSON body.
            HttpEntity entity = new StringEntity(jsonString,ContentType.APPLICATION_JSON);
            Request requestForMappings = new Request("GET", endpoint);
            requestForMappings.setEntity(entity);
            
            Response mappingsResponse = lowLevelClient.performRequest(requestForMappings);
            InputStream inputStream = mappingsResponse.getEntity().getContent();
            ObjectMapper objectMapper = new ObjectMapper();
    		JsonNode jsonNode = objectMapper.readValue(inputStream, JsonNode.class);
    		Map<String,Object> indexMappings;
    		// Walks index name, then mappings, then properties, then the field entry; only
    		// top-level properties are searched, and a missing level raises an exception that the
    		// catch below wraps as ProfilingException.
    		jsonNode = jsonNode.get(actualIndexName).get("mappings");
    		indexMappings =  objectMapper.treeToValue(jsonNode, HashMap.class);
    		indexMappings = (Map<String, Object>) indexMappings.get("properties");
    		String type = (String)((Map<String, Object>)indexMappings.get(previewRequest.getFieldName())).get("type");
    		
    		// Both branches require the field to exist with a non-null value; keyword fields also
    		// drop documents whose value matches the empty string, so blank keyword values are not
    		// shown as complete.
    		QueryBuilder qb = null;
    		// for keyword fields, exclude empty strings as well
    		if (type.equals("keyword"))
    			qb = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(previewRequest.getFieldName())).mustNot(QueryBuilders.matchQuery(previewRequest.getFieldName(), ""));
    		else
    			qb = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(previewRequest.getFieldName()));
    			        
            // Only the requested fields are returned from each hit's source.
            String[] sourceFields = previewRequest.getRequiredFields().toArray(new String[(previewRequest.getRequiredFields().size())]);
            SearchResponse aggregationResponse = this.getSearchResponseForQuery(profilingStoreClient, qb, previewRequest.getFrom(), size, sourceFields, SearchType.QUERY_THEN_FETCH, false, null);
            List<Map<String,Object>> previewResultsList = new ArrayList<>();
            // Each hit becomes its source map; the list holds at most size entries.
            for (SearchHit hit : aggregationResponse.getHits()) {
                previewResultsList.add(hit.getSourceAsMap());
            }
            previewResults.setResults( previewResultsList );
            // From and to are read after checkAndUpdateFromAndToValue ran, so they reflect any
            // values it set.
            previewResults.setFrom(previewRequest.getFrom());
            previewResults.setTo(previewRequest.getTo());
            return previewResults;
        } catch (Throwable e) {
            // Catches Throwable, so I/O, parse, cast and null errors all reach the caller as
            // ProfilingException.
            throw new ProfilingException(e);
        }
    }
    
    /**
     * Get the missing value preview results.
     * 
     * @param profilingStoreClient the store client
     * @param previewRequest the requested preview
     * @return a preview of the missing values
     * @throws ProfilingException if any exceptions
     */
    public PreviewResults getMissingResults(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor( previewRequest.getPreviewFor() );
        previewResults.setStatsName( previewRequest.getStatsName() );
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        try {
            ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
            int size = previewRequest.getTo() - previewRequest.getFrom();
            // Negating the exists query selects documents where the field is absent or null, the
            // same set the missing aggregation counted as "Null".
            QueryBuilder qb = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(previewRequest.getFieldName()));
            String[] sourceFields = previewRequest.getRequiredFields().toArray(new String[(previewRequest.getRequiredFields().size())]);
            SearchResponse aggregationResponse = this.getSearchResponseForQuery(profilingStoreClient, qb, previewRequest.getFrom(), size, sourceFields, SearchType.QUERY_THEN_FETCH, false, null);
            List<Map<String,Object>> previewResultsList = new ArrayList<>();
            for (SearchHit hit : aggregationResponse.getHits()) {
                previewResultsList.add(hit.getSourceAsMap());
            }
            previewResults.setResults( previewResultsList );
            previewResults.setFrom(previewRequest.getFrom());
            previewResults.setTo(previewRequest.getTo());
            return previewResults;
        } catch (Throwable e) {
            throw new ProfilingException(e);
        }
    }
}
