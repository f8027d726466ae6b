/*
 * Measures how often each value of one indexed column repeats, reporting Distinct, Unique and
 * NonUnique counts and serving a record preview for each of the three. getResults takes the record
 * total from CompletenessAggregator, counts documents lacking the field as one value, then walks
 * the terms in hash partitions sized from a cardinality estimate. Previews go through
 * getDataPreview, which picks one of three private fetchers by the requested value. Each fetcher
 * reads the total hit count to size a terms aggregation and picks bucket keys. It then searches
 * for the matching documents and appends documents lacking the field when the missing count fits
 * the category.
 */
package com.pb.spectrum.profiling.core.aggregator.column.numeric;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.column.CompletenessAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.BucketOrder;
import org.opensearch.search.aggregations.bucket.missing.Missing;
import org.opensearch.search.aggregations.bucket.missing.MissingAggregationBuilder;
import org.opensearch.search.aggregations.bucket.terms.IncludeExclude;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.Terms.Bucket;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.opensearch.search.aggregations.metrics.Cardinality;
import org.opensearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.opensearch.search.aggregations.metrics.TopHits;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

public class UniqueAggregator implements Aggregator {

	/**
	 * Names under which the terms and missing aggregations are registered and later read back, so
	 * the builder and the getAggregations().get lookup must use the same string.
	 */
	private static final String AGGREGATE = "Aggregate";
	private static final String NULL_VALUE = "NullValue";

	@Override
	public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

		AggregationResults aggregationResults = new AggregationResultsImpl();
		SearchResponse searchResponse;
		ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
		AggregationResults resultAgg = new CompletenessAggregator().getResults(aggregatorConfiguration);

		// The completeness counts are unboxed as longs and the sum is narrowed to int; string
		// columns also add Empty String, e.g. 90 complete, 4 empty and 6 null give 100 rather than
		// 96.
		int recordCount = (int) ((long) resultAgg.getResult("Complete")
				+ (long) resultAgg.getResult("Null"));
		if (esFieldSchema.getType().equals("string")) {
			recordCount = (int) ((long) resultAgg.getResult("Complete")
					+ (long) resultAgg.getResult("Empty String")
					+ (long) resultAgg.getResult("Null"));
		}

		MissingAggregationBuilder missingTermsBuilder = termsMissing(esFieldSchema.getIndexFieldName());
		searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, missingTermsBuilder);
		Missing missing = searchResponse.getAggregations().get(NULL_VALUE);
		long uniqueCount = 0;
		long distinctCount = 0;

		// documents without a value count as one distinct value
		if (null != missing) {
			long missingDocCount = missing.getDocCount();
			// A single document without a value is also a unique value, while two or more are one
			// distinct value and none unique, e.g. 3 missing documents add 1 to distinctCount and
			// 0 to uniqueCount.
			if (missingDocCount > 0) {
				distinctCount++;
				if (missingDocCount == 1)
					uniqueCount++;
			}
		}
		// The cardinality value is approximate, so it only sizes the partitions; the distinct
		// total comes from the buckets actually returned.
		CardinalityAggregationBuilder cardinalityAggregationBuilder = AggregationBuilders
				.cardinality("Distinct_aggregate").field(esFieldSchema.getIndexFieldName());
		SearchResponse response = getSearchResponseForAggregation(aggregatorConfiguration, null, null,
				cardinalityAggregationBuilder);
		Cardinality cardinality = response.getAggregations().get("Distinct_aggregate");
		int numPartitions = 0;
		int chunkSize = 5000;

		// Ceiling division by 5000: a cardinality of 12000 gives 2 + 1 = 3 partitions, 10000 gives
		// exactly 2, and 0 gives none, so the loop is skipped and only the missing count
		// contributes.
		if (cardinality.getValue() % chunkSize == 0)
			numPartitions += cardinality.getValue() / chunkSize;
		else
			numPartitions += (cardinality.getValue() / chunkSize) + 1;

		// buckets come in ascending doc count order, so counting stops at the first non-unique term;
		// hash partitions are uneven and the cardinality approximate, so a partition returns all its terms
		TermsAggregationBuilder termsBuilder = termsBuilder(Integer.MAX_VALUE, "Unique_aggregate",
				esFieldSchema.getIndexFieldName(), 1, true);
		for (int iteration = 0; iteration < numPartitions; iteration++) {
			// The same builder is reused, so each pass replaces the partition filter with
			// partition iteration of numPartitions before the request is sent.
			termsBuilder.includeExclude(new IncludeExclude(iteration, numPartitions));
			searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, termsBuilder);
			Terms terms = searchResponse.getAggregations().get("Unique_aggregate");
			for (Bucket bucket : terms.getBuckets()) {
				// E.g. bucket counts 1, 1, 1, 3, 7 add 3 to uniqueCount and stop, while all 5
				// buckets still add to distinctCount.
				if (bucket.getDocCount() != 1) {
					break;
				} else
					uniqueCount++;
			}
			distinctCount += terms.getBuckets().size();
		}

		aggregationResults.addResult("Distinct", distinctCount);
		// Every record not holding a unique value counts as non-unique, e.g. recordCount 100 with
		// 30 unique values gives 70.
		long nonUnique = recordCount - uniqueCount;
		aggregationResults.addResult("Unique", uniqueCount);
		aggregationResults.addResult("NonUnique", nonUnique);

		aggregationResults.setTotalRecordCount(recordCount);

		return aggregationResults;
	}

	@Override
	public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
			throws ProfilingException {
		List<String> requiredFields = previewRequest.getRequiredFields();
		// Requests that ask for the _profile_row_id field go to the interface's default preview;
		// all others build the preview here without row ids.
		if (null != requiredFields && requiredFields.contains("_profile_row_id")) {
			return Aggregator.super.getPreview(profilingStoreClient, previewRequest);
		} else {
			return getDataPreview(profilingStoreClient, previewRequest, null);
		}
	}

	@Override
	public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest,
			List<String> rowIds) throws ProfilingException {
		PreviewResults previewResults = new PreviewResults();
		previewResults.setPreviewFor(previewRequest.getPreviewFor());
		previewResults.setStatsName(previewRequest.getStatsName());
		previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
		// From and to are checked and possibly adjusted first, and the page size is then to minus
		// from, e.g. from 20 and to 30 give size 10.
		ProfilingUtil.checkAndUpdateFromAndToValue(previewRequest);
		int size = previewRequest.getTo() - previewRequest.getFrom();
		// A value other than the three category names raises ProfilingException; a null value
		// makes the string switch throw NullPointerException.
		switch (previewRequest.getValue()) {
		case "NonUnique":
			return getNonUniqueRecords(profilingStoreClient, previewRequest, previewResults, size);
		case "Unique":
			return getUniqueRecords(profilingStoreClient, previewRequest, previewResults, size);
		case "Distinct":
			return getDistinctRecords(profilingStoreClient, previewRequest, previewResults, size);
		default:
			throw new ProfilingException(
					String.format("%s is not a valid value to fetch the preview", previewRequest.getValue()));
		}
	}

	private PreviewResults getNonUniqueRecords(ProfilingStoreClient profilingStoreClient,
			PreviewRequest previewRequest, PreviewResults previewResults, int size) throws ProfilingException {

		// The match-all search is used only for its total hit count, which becomes the terms size
		// so no term is left out of the aggregation.
		SearchResponse response = getAllMatchResponse(profilingStoreClient);
		// minDocCount 2 keeps only repeated keys, and descending count order puts the most
		// frequent first.
		TermsAggregationBuilder termsBuilder = termsBuilder((int) response.getHits().getTotalHits().value, AGGREGATE,
				previewRequest.getFieldName(), 2, false);
		MissingAggregationBuilder missingTermsBuilder = termsMissing(previewRequest.getFieldName());

		response = getAggregationResponse(profilingStoreClient, previewRequest, size, termsBuilder, missingTermsBuilder);
		Terms terms = response.getAggregations().get(AGGREGATE);
		Missing missing = response.getAggregations().get(NULL_VALUE);

		List<String> nonUniqueStrings = new ArrayList<>();

		for (Bucket bucket : terms.getBuckets()) {
			nonUniqueStrings.add(bucket.getKeyAsString());
			// Keys are gathered until from + size of them are held, e.g. from 10 and size 10 stop
			// at 20 keys; each key covers at least two documents, so the document search can fill
			// that page.
			if (nonUniqueStrings.size() == previewRequest.getFrom() + size) {
				break;
			}
		}

		QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(
				previewRequest.getFieldName(), nonUniqueStrings.toArray(new String[nonUniqueStrings.size()])));

		String[] fetchSourceFields = previewRequest.getRequiredFields()
				.toArray(new String[previewRequest.getRequiredFields().size()]);
		// The terms query matches every document carrying a collected key, and this search returns
		// size of those starting at from.
		response = getSearchResponseForQuery(profilingStoreClient, queryBuilder, previewRequest.getFrom(), size, fetchSourceFields,
				SearchType.QUERY_THEN_FETCH, true, previewRequest.getFieldName());

		List<Map<String, Object>> results = new ArrayList<>();
		for (SearchHit hit : response.getHits()) {
			results.add(hit.getSourceAsMap());
		}

		// More than one document without the field means the missing value repeats, so those
		// documents are non-unique and are appended after the valued hits, adding up to size more
		// entries.
		if (missing.getDocCount() > 1) {
			QueryBuilder missingQueryBuilder = QueryBuilders.boolQuery()
					.mustNot(QueryBuilders.existsQuery(previewRequest.getFieldName()));

			response = getSearchResponseForQuery(profilingStoreClient, missingQueryBuilder, null, size,
					fetchSourceFields, SearchType.QUERY_THEN_FETCH, true, previewRequest.getFieldName());

			for (SearchHit hit : response.getHits()) {
				results.add(hit.getSourceAsMap());
			}
		}

		previewResults.setResults(results);
		previewResults.setFrom(previewRequest.getFrom());
		previewResults.setTo(previewRequest.getTo());
		return previewResults;
	}

	private PreviewResults getUniqueRecords(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest,
			PreviewResults previewResults, int size) throws ProfilingException {

		SearchResponse response = getAllMatchResponse(profilingStoreClient);

		// Without an explicit order or minDocCount the terms come in the default descending count
		// order, so singleton keys sit at the end and the loop scans past the repeated ones first.
		TermsAggregationBuilder termsBuilder = AggregationBuilders.terms(AGGREGATE).field(previewRequest.getFieldName())
				.size((int) response.getHits().getTotalHits().value);
		MissingAggregationBuilder missingTermsBuilder = termsMissing(previewRequest.getFieldName());

		response = getAggregationResponse(profilingStoreClient, previewRequest, size, termsBuilder, missingTermsBuilder);
		Terms terms = response.getAggregations().get(AGGREGATE);
		Missing missing = response.getAggregations().get(NULL_VALUE);

		List<Map<String, Object>> results = new ArrayList<>();

		List<String> uniqueStrings = new ArrayList<>();
		for (Bucket bucket : terms.getBuckets()) {
			if (bucket.getDocCount() == 1) {
				uniqueStrings.add(bucket.getKeyAsString());
			}
			// The size check runs after every bucket, so the scan ends as soon as from + size
			// unique keys are held, e.g. 15 for from 5 and size 10.
			if (uniqueStrings.size() == previewRequest.getFrom() + size) {
				break;
			}
		}

		QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.termsQuery(
				previewRequest.getFieldName(), uniqueStrings.toArray(new String[uniqueStrings.size()])));
		String[] fetchSourceFields = previewRequest.getRequiredFields()
				.toArray(new String[previewRequest.getRequiredFields().size()]);
		response = getSearchResponseForQuery(profilingStoreClient, queryBuilder, previewRequest.getFrom(), size, fetchSourceFields,
				SearchType.QUERY_THEN_FETCH, true, previewRequest.getFieldName());

		for (SearchHit hit : response.getHits()) {
			results.add(hit.getSourceAsMap());
		}

		// Exactly one document without the field makes the missing value itself unique, so that
		// document is appended.
		if (missing.getDocCount() == 1) {
			QueryBuilder missingQueryBuilder = QueryBuilders.boolQuery()
					.mustNot(QueryBuilders.existsQuery(previewRequest.getFieldName()));

			response = getSearchResponseForQuery(profilingStoreClient, missingQueryBuilder, null, size,
					fetchSourceFields, SearchType.QUERY_THEN_FETCH, true, previewRequest.getFieldName());

			for (SearchHit hit : response.getHits()) {
				results.add(hit.getSourceAsMap());
			}
		}

		previewResults.setResults(results);
		previewResults.setFrom(previewRequest.getFrom());
		previewResults.setTo(previewRequest.getTo());
		return previewResults;
	}

	private PreviewResults getDistinctRecords(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest,
			PreviewResults previewResults, int size) throws ProfilingException {

		SearchResponse response = getAllMatchResponse(profilingStoreClient);
		// Each bucket carries a top-hits sub-aggregation, registered under the field name, that
		// returns one document with the required fields, so each distinct key yields one sample
		// record.
		TermsAggregationBuilder termsBuilder = AggregationBuilders.terms(AGGREGATE).field(previewRequest.getFieldName())
				.size((int) response.getHits().getTotalHits().value).minDocCount(1)
				.subAggregation(AggregationBuilders.topHits(previewRequest.getFieldName()).size(1)
						.fetchSource(previewRequest.getRequiredFields()
								.toArray(new String[previewRequest.getRequiredFields().size()]), null)
						.sort(SortBuilders.fieldSort(previewRequest.getFieldName()).order(SortOrder.ASC)));

		MissingAggregationBuilder missingTermsBuilder = termsMissing(previewRequest.getFieldName());
		response = getAggregationResponse(profilingStoreClient, previewRequest, size, termsBuilder, missingTermsBuilder);

		Terms terms = response.getAggregations().get(AGGREGATE);

		List<Map<String, Object>> results = new ArrayList<>();
		List<? extends Bucket> buckets = terms.getBuckets();
		// Skips the first from buckets; Math.min keeps the start within the list, so from 5 with 3
		// buckets gives an empty sublist rather than an exception.
		for (Bucket bucket : buckets.subList(Math.min(previewRequest.getFrom(), buckets.size()), buckets.size())) {
			TopHits topHits = bucket.getAggregations().get(previewRequest.getFieldName());
			for (SearchHit hit : topHits.getHits().getHits())
				results.add(hit.getSourceAsMap());
			// Each bucket adds one hit, so the loop stops once size buckets have been read.
			if (results.size() == size) {
				break;
			}
		}

		Missing missing = response.getAggregations().get(NULL_VALUE);
		// Documents without the field form one more distinct value, represented only by the first
		// hit of the missing-field search.
		if (missing.getDocCount() >= 1) {

			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.mustNot(QueryBuilders.existsQuery(previewRequest.getFieldName()));
			String[] fetchSourceFields = previewRequest.getRequiredFields()
					.toArray(new String[previewRequest.getRequiredFields().size()]);

			response = getSearchResponseForQuery(profilingStoreClient, queryBuilder, null, size, fetchSourceFields,
					SearchType.QUERY_THEN_FETCH, true, previewRequest.getFieldName());

			if (response.getHits().getTotalHits().value > 0) {
				results.add(response.getHits().getAt(0).getSourceAsMap());
			}
		}

		previewResults.setResults(results);
		previewResults.setFrom(previewRequest.getFrom());
		previewResults.setTo(previewRequest.getTo());
		return previewResults;
	}

	/**
	 * minDocCount drops terms held by fewer documents, and orderAsc picks ascending (true) or
	 * descending (false) document count order.
	 */
	private TermsAggregationBuilder termsBuilder(int size, String aggregationName, String indexFieldName,
			int minDocCount, boolean orderAsc) {
		return AggregationBuilders.terms(aggregationName).field(indexFieldName).size(size)
				.minDocCount(minDocCount).order(BucketOrder.count(orderAsc));
	}

	private MissingAggregationBuilder termsMissing(String indexFieldName) {
		return AggregationBuilders.missing(NULL_VALUE).field(indexFieldName);
	}

	/**
	 * Match-all search with no paging, source fields or search type; callers read only its total
	 * hit count.
	 */
	private SearchResponse getAllMatchResponse(ProfilingStoreClient profilingStoreClient) throws ProfilingException {
		return getSearchResponseForQuery(profilingStoreClient, QueryBuilders.matchAllQuery(), null, null, null, null,
				false, null);
	}

	private SearchResponse getAggregationResponse(ProfilingStoreClient profilingStoreClient,
			PreviewRequest previewRequest, int size, TermsAggregationBuilder termsBuilder,
			MissingAggregationBuilder missingTermsBuilder) throws ProfilingException {
		// Forwards the request's from and the computed page size along with both aggregations.
		return getSearchResponseForAggregation(profilingStoreClient, previewRequest.getFrom(), size, termsBuilder,
				missingTermsBuilder);
	}

}
