/*
 * Counts documents per indexed value of the configured field with one unlimited terms aggregation
 * and returns every bucket as a result, under the fixed name from getName.
 */
package com.pb.spectrum.profiling.core.aggregator.column.string;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.aggregator.table.TableLevelAggregator;

import java.util.List;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class MalformedAggregator implements TableLevelAggregator {

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();

        // Fixed limits: no cap on the number of terms and at least one document per term; no
        // options are read or written back.
        int termSize = Integer.MAX_VALUE;
        long termDocCount = 1L;

        TermsAggregationBuilder termsBuilder =
                AggregationBuilders.terms("Frequency").field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(termSize).minDocCount(termDocCount);

        // The aggregation is read back under the name "Frequency" given to the builder above, so
        // the two names must match.
        SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null, null ,termsBuilder);
        Terms terms = sr.getAggregations().get("Frequency");
        final List<? extends Terms.Bucket> buckets = terms.getBuckets();

        final AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());

        // Every bucket is kept, including one keyed by the empty string, whatever the field type.
        for (Terms.Bucket bucket: buckets) {
            aggregationResults.addResult(bucket.getKeyAsString(), bucket.getDocCount());
        }
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());
        return aggregationResults;
    }

    @Override
    public String getName() {
        return "pb.metadata.profiling.server.stats.malformedfrequencygroups";
    }
}
