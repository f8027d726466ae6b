/*
 * Counts documents per indexed value of a field with one terms aggregation. When at least one
 * value was kept, a second, missing aggregation adds an "UnMatched" count for documents that lack
 * the field. The term limit and minimum count come from the options, or from defaults of 50 and 1
 * that are written back. Previews for the "UnMatched" value come from
 * CompletenessAggregator.getMissingResults; other values and requests with row ids go to the
 * Aggregator defaults.
 */
package com.pb.spectrum.profiling.core.aggregator.column.string;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.column.CompletenessAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.missing.Missing;
import org.opensearch.search.aggregations.bucket.missing.MissingAggregationBuilder;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class RegexFrequencyAggregator implements Aggregator {

    private static final String PROP_TERM_DOC_COUNT = "TermCount";
    private static final String PROP_TERM_SIZE = "TermSize";
    private static final String REGEX_FREQUENCY = "RegexFrequency";

    @Override
    public AggregationResults getResults(final AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();

        // When absent, the defaults are stored back into the options. A stored TermSize must be a
        // String: "-1" means Integer.MAX_VALUE, and anything else goes through Integer.parseInt. A
        // stored TermCount must be a Long.
        int termSize = 50;
        long termDocCount = 1L;
        if (aggregatorConfiguration.getOption(PROP_TERM_SIZE) != null) {
            String termSizeOption = (String) aggregatorConfiguration.getOption(PROP_TERM_SIZE);
            // "-1" means no limit on the number of terms
            if (termSizeOption.equals("-1"))
                termSize = Integer.MAX_VALUE;
            else
                termSize = Integer.parseInt(termSizeOption);
        } else {
            aggregatorConfiguration.addOption(PROP_TERM_SIZE, termSize);
        }
        if (aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT) != null) {
            termDocCount = (long) aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT);
        } else {
            aggregatorConfiguration.addOption(PROP_TERM_DOC_COUNT, termDocCount);
        }
        TermsAggregationBuilder termsBuilder =
                AggregationBuilders.terms(REGEX_FREQUENCY).field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(termSize).minDocCount(termDocCount);

        SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null, null ,termsBuilder);
        Terms terms = sr.getAggregations().get(REGEX_FREQUENCY);
        final List<? extends Terms.Bucket> buckets = terms.getBuckets();

        final AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());

        // String fields skip the empty-string key; other types keep every bucket.
        for (Terms.Bucket bucket: buckets) {
            if (esFieldSchema.getType().equals("string")) {
                if (!bucket.getKeyAsString().equals("")) {
                    aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
                }
            } else {
                aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
            }
        }

        // documents without a value for the field matched none of the patterns
        if (aggregationResults.getResults().size() > 0) {
            // Runs only when the terms step kept some result, so no UnMatched entry is added when
            // no bucket was kept. This second query counts the documents that have no value in the
            // field.
            MissingAggregationBuilder missingAggregationBuilder = AggregationBuilders.missing("UnMatched").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName());
            SearchResponse searchResponse = getSearchResponseForAggregation(aggregatorConfiguration, null, null, missingAggregationBuilder);
            Missing missing = searchResponse.getAggregations().get("UnMatched");
            long unMatchedCount = missing.getDocCount();
            // A zero count adds nothing; for example, 12 documents without the field add the
            // result "UnMatched" -> 12 beside the term buckets.
            if (unMatchedCount > 0L) {
                aggregationResults.addResult("UnMatched", unMatchedCount);
            }
        }

        // Date fields mark the results' type with the Date class name.
        if (esFieldSchema.getType().equals("date")) {
            aggregationResults.setType(Date.class.getName());
        }
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }

    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        // Null or empty rowIds go to this class's own getPreview, so the UnMatched case is handled
        // there as well.
        if(CollectionUtils.isEmpty(rowIds)){
            return getPreview(profilingStoreClient,previewRequest);
        }else{
            return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
        }
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // previewRequest.getValue() must not be null, since equals is called on it; the label
        // matches the result key added in getResults.
        if(previewRequest.getValue().equals("UnMatched")){
            // A new CompletenessAggregator is built on each call, and its getMissingResults
            // supplies the rows for this label.
            CompletenessAggregator completenessAggregator = new CompletenessAggregator();
            return completenessAggregator.getMissingResults(profilingStoreClient,previewRequest);
        }
        return Aggregator.super.getPreview(profilingStoreClient,previewRequest);
    }
}
