/*
 * Reports the smallest value of one field, taken from the store client's extended statistics,
 * together with the indexed document count. When the field schema's type is "date", the result's
 * type is marked as Date. A preview request with no row ids falls back to the getPreview method
 * inherited from the interface; otherwise the interface's default data preview handles it.
 * HistogramAggregator also calls getResults to derive its default bucket width.
 */
package com.pb.spectrum.profiling.core.aggregator.column.numeric;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.opensearch.search.aggregations.metrics.ExtendedStats;

public class MinAggregator implements Aggregator {

    /**
     * Return aggregated results
     *
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
        AggregationResults aggregationResults = new AggregationResultsImpl();
        // Only the minimum is kept from the extended statistics; the record count comes from a
        // separate store call.
        ExtendedStats extendedStats = profilingStoreClient.getStatisticalAggregations(esFieldSchema,
                2.0);
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        aggregationResults.addResult("pb.metadata.profiling.server.stats.min",
                extendedStats.getMin());
        // The schema type must be non-null here. For date fields the value stays numeric, and only
        // the result's type name is set to java.util.Date.
        if (esFieldSchema.getType().equals("date")) {
            aggregationResults.setType(Date.class.getName());
        }
        // The other configuration options are not copied. Only ImageName is carried over, and it
        // must be stored as a String or the cast throws.
        String chartImageName = (String) aggregatorConfiguration.getOption("ImageName");
        if (chartImageName != null) {
            aggregationResults.addOption("ImageName", chartImageName);
        }
        return aggregationResults;
    }

    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient,
                                         PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
        // A null row list counts as empty here, so it also returns the name-only preview from
        // getPreview.
        if (CollectionUtils.isEmpty(rowIds)) {
            return getPreview(profilingStoreClient, previewRequest);
        } else {
            return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
        }
    }
}
