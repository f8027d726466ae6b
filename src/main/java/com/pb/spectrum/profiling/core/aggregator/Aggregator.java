package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.client.HttpAsyncResponseConsumerFactory;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilder;
import org.opensearch.search.aggregations.pipeline.ExtendedStatsBucketPipelineAggregationBuilder;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;

/**
 * The aggregators interface is implemented as a part of strategy pattern that allows us to change the aggregation
 * behaviour at runtime. Using the aggregator interface and the aggregator config companion object allows us
 * to take advantage of the OpenSearch aggregations.
 * <p>
 * An aggregator has to implement {@link Aggregator#getResults(AggregatorConfiguration)}, the responsibility of this method
 * is to perform the aggregation on the underlying OpenSearch cluster and also collect/transform the results in statistics
 * that are easily grokked by the end user.
 * <p>
 * There are also helper methods defined here that can be used to get the Search response objects directly from OpenSearch.
 */
public interface Aggregator {


    /**
     * This method allows us to define strategy for the derivation of statistics for a profiled resource which could be a column or a dataset.
     * The implementations of this method will use either one of the getSearchResponse methods and derive the results
     * by transforming them to easily understandable values according to the aggregation performed.
     */
    AggregationResults getResults(AggregatorConfiguration aggregatorConfig) throws ProfilingException;


    /**
     * This is the method which can be called to the get the preview for a profile row ids.
     * @param profilingStoreClient
     * @param previewRequest
     * @param rowIds
     * @return
     * @throws ProfilingException
     */
    default PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        // The batch size is computed from these values, so they must be adjusted before the
        // subtraction below.
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
        // The range is half-open: from 20 and to 50 asks for 30 hits, starting at hit 20.
        int size = previewRequest.getTo() - previewRequest.getFrom();
        // An empty or inverted range is rejected here instead of being sent as a zero-size search.
        if (size <= 0) {
            throw new ProfilingException("Size of the batch for the preview must be greater than zero");
        }
        // Matches any document whose profile row id is in the list, so each listed id can
        // contribute a hit.
        QueryBuilder queryBuilder = QueryBuilders.termsQuery("_profile_row_id" , rowIds);
        // Only the requested fields are returned from each hit's source.
        String[] fetchSourceFields = previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]);
        SearchResponse response = getSearchResponseForQuery(profilingStoreClient, queryBuilder,
                previewRequest.getFrom(), size, fetchSourceFields, SearchType.DFS_QUERY_THEN_FETCH, false, null);
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        // This records the request's single value, even though the hits are selected by row id.
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        List<Map<String, Object>> results =  new ArrayList<>();
        // This holds only the hits of the requested page, not every match.
        for(SearchHit hit: response.getHits()) {
            results.add(hit.getSourceAsMap());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }


    /**
     * The main method of the search object that will be used to obtain the search response for the internal and external aggregations
     * @param aggregatorConfiguration
     * @param from : low limit for the aggregation
     * @param size : size of the paging used for the grouping
     * @param timeout : search timeout in milliseconds
     * @param exStatsAggregator : extended aggregation which will be done on the results of this aggregation
     * @param aggregationBuilder : Aggregation to be performed by the search
     * @return Search response containing the aggregation results
     */
    default SearchResponse getSearchResponseForAggregation(AggregatorConfiguration aggregatorConfiguration, Integer from, Integer size, Long timeout, ExtendedStatsBucketPipelineAggregationBuilder exStatsAggregator, AggregationBuilder... aggregationBuilder) throws ProfilingException {
        // Variant with a search timeout, an optional pipeline aggregation and a larger response
        // buffer.
        RestHighLevelClient highLevelClient = aggregatorConfiguration.getProfilingStoreClient().getHighLevelRestClient();
        String indexName = aggregatorConfiguration.getProfilingStoreClient().getIndexName();

        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        for (AggregationBuilder ab : aggregationBuilder) {
            searchSourceBuilder.aggregation(ab);
        }
        // The extended stats bucket aggregation is a sibling pipeline aggregation. It is added at
        // the top level so it can read the buckets of the aggregations added above.
        if(exStatsAggregator !=null){
            searchSourceBuilder.aggregation(exStatsAggregator);
        }
        if (from != null) {
            searchSourceBuilder.from(from);
        }
        if (size != null) {
            searchSourceBuilder.size(size);
        }
        if (null != timeout) {
            // On timeout OpenSearch returns the partial results gathered so far, marked as timed
            // out, instead of failing.
            searchSourceBuilder.timeout(new TimeValue(timeout, TimeUnit.MILLISECONDS));
        }
        // Only the aggregations are read, so hits are returned without their source.
        searchSourceBuilder.fetchSource(false);
        searchRequest.source(searchSourceBuilder);

        try {
            RequestOptions.Builder requestOptionsBuilder = RequestOptions.DEFAULT.toBuilder();
            // Raises the response buffer limit to 1024 * 1024 * 1024 = 1,073,741,824 bytes (1
            // GiB). The client's default limit is 100 MB, which large bucket responses can exceed.
            requestOptionsBuilder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));
            return highLevelClient.search(searchRequest, requestOptionsBuilder.build());
        } catch (IOException e) {
            // Only the message is kept; the original IOException is not attached as the cause.
            throw new ProfilingException("Exception in getSearchResponseForAggregation : " + e.getMessage());
        }
    }

    /**
     * The main method of the search object that will be used to obtain the search response for the aggregation config object
     * @param aggregatorConfiguration
     * @param from : low limit for the aggregation
     * @param size : size of the paging used for the grouping
     * @param aggregationBuilder : Aggregation to be performed by the search
     * @return Search response containing the aggregation results
     */
    default SearchResponse getSearchResponseForAggregation(AggregatorConfiguration aggregatorConfiguration, Integer from, Integer size, AggregationBuilder... aggregationBuilder) throws ProfilingException {
        RestHighLevelClient highLevelClient = aggregatorConfiguration.getProfilingStoreClient().getHighLevelRestClient();
        String indexName = aggregatorConfiguration.getProfilingStoreClient().getIndexName();

        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        for (AggregationBuilder ab : aggregationBuilder) {
            searchSourceBuilder.aggregation(ab);
        }
        if (from != null) {
            searchSourceBuilder.from(from);
        }
        if (size != null) {
            searchSourceBuilder.size(size);
        }
        searchSourceBuilder.fetchSource(false);
        searchRequest.source(searchSourceBuilder);

        try {
            // Uses the default options, so the default response buffer limit applies here, unlike
            // in the timeout overload.
            return highLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new ProfilingException("Exception in getSearchResponseForAggregation : " + e.getMessage());
        }
    }

    /**
     * The main method of the search object that will be used to obtain the search response for the Profiling configuration object
     * @param profilingStoreClient
     * @param from : low limit for the aggregation
     * @param size : size of the paging used for the grouping
     * @param aggregationBuilder : Aggregation to be performed by the search
     * @return Search response containing the aggregation results
     */
    default SearchResponse getSearchResponseForAggregation(ProfilingStoreClient profilingStoreClient, Integer from, Integer size, AggregationBuilder... aggregationBuilder) throws ProfilingException {
        // Wraps the bare client in a new configuration that carries no options.
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);
        return getSearchResponseForAggregation(aggregatorConfiguration, from, size, aggregationBuilder);
    }

    /**
     * Method to obtain the search response for a query
     * @param profilingStoreClient
     * @param query
     * @param from
     * @param size
     * @param fetchSourceFields
     * @return
     */
    default SearchResponse getSearchResponseForQuery(ProfilingStoreClient profilingStoreClient, QueryBuilder query, Integer from, Integer size, String[] fetchSourceFields, SearchType searchType, boolean sort, String sortFieldName) throws ProfilingException {
        AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration();
        aggregatorConfiguration.setProfilingStoreClient(profilingStoreClient);
        return getSearchResponseForQuery(aggregatorConfiguration, query, from, size, fetchSourceFields, searchType, sort, sortFieldName);
    }

    /**
     * Runs a query and returns its hits. A null from, size, searchType or fetchSourceFields keeps
     * the OpenSearch default for that setting.
     */
    default SearchResponse getSearchResponseForQuery(AggregatorConfiguration aggregatorConfiguration, QueryBuilder query, Integer from, Integer size, String[] fetchSourceFields, SearchType searchType, boolean sort, String sortFieldName) throws ProfilingException {
        RestHighLevelClient highLevelClient = aggregatorConfiguration.getProfilingStoreClient().getHighLevelRestClient();
        String indexName = aggregatorConfiguration.getProfilingStoreClient().getIndexName();

        SearchRequest searchRequest = new SearchRequest(indexName);
        if (searchType != null) {
            searchRequest.searchType(searchType);
        }
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        if (fetchSourceFields != null) {
            // No exclude list is given, so only the named fields are returned. A null array
            // returns the whole source.
            searchSourceBuilder.fetchSource(fetchSourceFields, null);
        }
        if (from != null) {
            searchSourceBuilder.from(from);
        }
        if (size != null) {
            searchSourceBuilder.size(size);
        }
        // count every hit, not only the first 10000
        searchSourceBuilder.trackTotalHits(true);
        searchSourceBuilder.query(query);
        searchRequest.source(searchSourceBuilder);
        // The builder is already attached to the request, but it is the same object, so a sort
        // added here still takes effect.
        if (sort) {
            searchSourceBuilder.sort(SortBuilders.fieldSort(sortFieldName));
        }

        try {
            return highLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new ProfilingException("Exception in getSearchResponseForQuery : " + e.getMessage());
        }
    }

    /**
     * Method to obtain the data preview
     * @param profilingStoreClient
     * @param previewRequest
     * @return
     * @throws ProfilingException
     */
    default PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
        int size = previewRequest.getTo() - previewRequest.getFrom();
        if (size <= 0) {
            throw new ProfilingException("Size of the batch for the preview must be greater than zero");
        }
        QueryBuilder queryBuilder;
        // Several values are OR-ed as should clauses. A bool query with only should clauses
        // requires at least one match, so a hit matching any value is returned.
        if(previewRequest.getValues() != null && previewRequest.getValues().size() > 0) {
            BoolQueryBuilder booleanQueryBuilder = QueryBuilders.boolQuery();
            for(String value: previewRequest.getValues()) {
                booleanQueryBuilder.should(QueryBuilders.matchQuery(previewRequest.getFieldName(), value));
            }
            queryBuilder = booleanQueryBuilder;
        } else {
            // With no value list, the single value is matched against the field.
            queryBuilder = QueryBuilders.matchQuery(previewRequest.getFieldName(), previewRequest.getValue());
        }
        String[] fetchSourceFields = previewRequest.getRequiredFields().toArray(new String[previewRequest.getRequiredFields().size()]);
        SearchResponse response = getSearchResponseForQuery(profilingStoreClient, queryBuilder,
                previewRequest.getFrom(), size, fetchSourceFields, SearchType.DFS_QUERY_THEN_FETCH, false, null);

        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        // Even when a value list was searched, only the single value is recorded here.
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        List<Map<String, Object>> results =  new ArrayList<>();
        for(SearchHit hit: response.getHits()) {
            results.add(hit.getSourceAsMap());
        }
        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }

    /**
     * Resolves a terms size from the configuration option, falling back to the given default. When
     * the option is absent, the default is stored under the same key.
     */
    default int getTermSize(AggregatorConfiguration aggregatorConfiguration, int termSize, String propTermSize) {

        if (aggregatorConfiguration.getOption(propTermSize) != null) {
            // The option is read as a String.
            String termSizeOption = (String) aggregatorConfiguration.getOption(propTermSize);
            // "-1" means no limit and maps to Integer.MAX_VALUE. Any other text is parsed as an
            // int, and non-numeric text throws NumberFormatException.
            if (termSizeOption.equals("-1")) {
                termSize = Integer.MAX_VALUE;
            } else {
                termSize = Integer.parseInt(termSizeOption);
            }
        } else {
            aggregatorConfiguration.addOption(propTermSize, termSize);
        }
        return termSize;
    }
}
