/*
 * Wraps one OpenSearch index of a run behind a single high level REST client. The constructor
 * fixes the index name and reads the store URL once. createIndex lays out the field mapping,
 * indexDocument fills the index one document at a time, and the count and extended stats searches
 * read it back. deleteIndex drops it. Every request names the same index, so calls run in the
 * order create, index, read, delete. close releases the client's connections, which suits
 * try-with-resources.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.core.CountRequest;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.metrics.ExtendedStats;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Client of the profiling store: one OpenSearch index of a profiling run, reached through the high level REST client.
 * The store's address is the setting {@value #STORE_URL_PROPERTY}, by default {@value #DEFAULT_STORE_URL}.
 */
public class ProfilingStoreClient implements AutoCloseable {

	public static final String STORE_URL_PROPERTY = "profiling.store.url";
	public static final String DEFAULT_STORE_URL = "http://127.0.0.1:9200";

	/**
	 * The one connection to the store, shared by every method and handed out by
	 * getHighLevelRestClient; closing it ends all of them.
	 */
	private final RestHighLevelClient highLevelRestClient;
	private final String indexName;

	public ProfilingStoreClient(String indexName) {
		this.indexName = indexName;
		// The system property is read only here, so setting it later does not move a client that
		// already exists.
		String storeUrl = System.getProperty(STORE_URL_PROPERTY, DEFAULT_STORE_URL);
		this.highLevelRestClient = new RestHighLevelClient(RestClient.builder(HttpHost.create(storeUrl)));
	}

	/**
	 * Creates the index with one field for each field of the store, strings as keyword fields.
	 */
	public void createIndex(List<ESFieldSchema> fields) throws ProfilingException {
		// Each store field becomes an entry under "properties", keyed by its index field name, so
		// a later field with the same name replaces an earlier one.
		Map<String, Object> properties = new HashMap<>();
		for (ESFieldSchema field : fields) {
			Map<String, Object> mapping = new HashMap<>();
			// The profiling type "string" becomes keyword, so values are matched and aggregated
			// whole rather than split into words. Every other profiling type (integer, long,
			// float, double, date, boolean) passes through as the OpenSearch type of the same
			// name.
			mapping.put("type", "string".equals(field.getType()) ? "keyword" : field.getType());
			properties.put(field.getIndexFieldName(), mapping);
		}
		Map<String, Object> mappings = new HashMap<>();
		mappings.put("properties", properties);
		CreateIndexRequest request = new CreateIndexRequest(indexName).mapping(mappings);
		try {
			// RuntimeException is caught as well because the high level client reports error
			// statuses from the server as unchecked exceptions, for example an index that already
			// exists.
			highLevelRestClient.indices().create(request, RequestOptions.DEFAULT);
		} catch (IOException | RuntimeException e) {
			throw new ProfilingException(e);
		}
	}

	/**
	 * Indexes one document; it is searchable when this returns.
	 */
	public void indexDocument(Map<String, Object> document) throws ProfilingException {
		// An IMMEDIATE refresh makes the document visible to the next search or count, which the
		// statistics read right after loading. The cost is one refresh per document.
		IndexRequest request = new IndexRequest(indexName).source(document)
				.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		try {
			highLevelRestClient.index(request, RequestOptions.DEFAULT);
		} catch (IOException | RuntimeException e) {
			throw new ProfilingException(e);
		}
	}

	public long getIndexedDocumentCount() {
		try {
			// Counts every document of the index. Only IOException is converted here, to an
			// unchecked exception; errors the client raises as runtime exceptions pass through
			// unchanged.
			return highLevelRestClient.count(new CountRequest(indexName), RequestOptions.DEFAULT).getCount();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ExtendedStats getStatisticalAggregations(ESFieldSchema esFieldSchema, double sigma) throws ProfilingException {
		// size(0) returns no hits, only the aggregation. sigma sets the standard deviation bounds:
		// an average of 10, a deviation of 2 and a sigma of 3 give bounds of 4 and 16. The
		// aggregation is named "ExtendedStats" and is read back under that name below.
		SearchSourceBuilder source = new SearchSourceBuilder().size(0).aggregation(AggregationBuilders
				.extendedStats("ExtendedStats").field(esFieldSchema.getIndexFieldName()).sigma(sigma));
		try {
			SearchResponse response = highLevelRestClient.search(new SearchRequest(indexName).source(source), RequestOptions.DEFAULT);
			return response.getAggregations().get("ExtendedStats");
		} catch (IOException | RuntimeException e) {
			throw new ProfilingException(e);
		}
	}

	public void deleteIndex() throws ProfilingException {
		try {
			// Deleting an index that does not exist is an error status from the server and comes
			// back as ProfilingException.
			highLevelRestClient.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);
		} catch (IOException | RuntimeException e) {
			throw new ProfilingException(e);
		}
	}

	public RestHighLevelClient getHighLevelRestClient() {
		return highLevelRestClient;
	}

	public String getIndexName() {
		return indexName;
	}

	@Override
	public void close() throws IOException {
		highLevelRestClient.close();
	}
}
