/*
 * Reports how many documents hold each indexed value of a field, using one terms aggregation, and
 * answers data-preview requests. getResults gets the term limit from getTermSize and the minimum
 * document count from the options, queries through getSearchResponseForAggregation, and adds one
 * result per kept bucket. For string fields with a lookup key, each numeric bucket key is turned
 * into a display value by RulesLookupManager.valueAt. The PreviewValueMappings option records each
 * display value's original key string.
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
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.rule.common.RulesLookupManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class FrequencyAggregator implements Aggregator  {

    private static final String PROP_TERM_DOC_COUNT = "TermCount";
    private static final String PROP_TERM_SIZE = "TermSize";
    /**
     * Option key under which the map from display value to indexed key string is stored in the
     * configuration.
     */
    public static final String PREVIEW_VALUE_MAPPINGS = "PreviewValueMappings";

    @Override
    public AggregationResults getResults(final AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();

            int termSize = 50;
            // At least one document per term unless TermCount is set; a stored TermCount must be a
            // Long, and the default is written back into the options.
            long termDocCount = 1L;
            termSize  = getTermSize(aggregatorConfiguration, termSize, PROP_TERM_SIZE);
            if (aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT) != null) {
                termDocCount = (long)aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT);
            } else {
                aggregatorConfiguration.addOption(PROP_TERM_DOC_COUNT,termDocCount);
            }
            TermsAggregationBuilder termsBuilder =
                    AggregationBuilders.terms("Frequency").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(termSize).minDocCount(termDocCount);

            SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null, null ,termsBuilder);
            Terms terms = sr.getAggregations().get("Frequency");
            final List<? extends Terms.Bucket> buckets = terms.getBuckets();

            final AggregationResults aggregationResults = new AggregationResultsImpl();
            aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());

            for (Terms.Bucket bucket: buckets) {
                // String fields drop the bucket whose key is the empty string; other types keep
                // every bucket, including an empty key.
                if (esFieldSchema.getType().equals("string")) {
                        if(!bucket.getKeyAsString().equals("")){
                            if(null != esFieldSchema.getLookupKey() && !"".equals(esFieldSchema.getLookupKey())){
                                // The mapping is created once per configuration and then reused,
                                // so it builds up across buckets and across any earlier call that
                                // shared this configuration.
                                Object previewMappings = aggregatorConfiguration.getOption(PREVIEW_VALUE_MAPPINGS);
                                if(null == previewMappings){
                                    aggregatorConfiguration.addOption(PREVIEW_VALUE_MAPPINGS,new HashMap<String,String>());
                                }
                                // indexed value is a lookup index; report the looked-up value and remember the mapping back
                                String value = RulesLookupManager.valueAt(esFieldSchema.getLookupKey(),bucket.getKeyAsNumber().intValue());
                               aggregationResults.addResult(value, bucket.getDocCount());
                                // Two keys that map to the same display value leave only the later
                                // key under that value.
                                @SuppressWarnings("unchecked")
                                Map<String,String> previewValueToFieldValueMap = (Map<String, String>) aggregatorConfiguration.getOption(PREVIEW_VALUE_MAPPINGS);
                                previewValueToFieldValueMap.put(value,bucket.getKeyAsString());

                            }else{
                                aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
                            }
                        }
                } else {
                    aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
                }
            }

            // Date fields mark the results' type with the Date class name, while the keys stay in
            // the bucket's string form.
            if (esFieldSchema.getType().equals("date")) {
                aggregationResults.setType(Date.class.getName());
            }
            // Copies the options, including any defaults and preview mappings added above, into
            // the results.
            aggregationResults.addOptions(aggregatorConfiguration.getOptions());
            return aggregationResults;
    }

    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        // CollectionUtils.isEmpty treats null as empty, so with no row ids the request goes to
        // getPreview; otherwise the interface default handles the given rows.
        if(CollectionUtils.isEmpty(rowIds)){
            return getPreview(profilingStoreClient,previewRequest);
        }else{
            return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
        }
    }
}
