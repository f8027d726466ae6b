/*
 * Reports the mean of one indexed field. getResults asks the configuration's store client for
 * extended statistics on the configured field schema, keeps only the average, and pairs it with
 * the store's indexed document count. The configuration options and the chart image name are
 * attached to the result. Both preview methods return an empty shell holding only the stats name
 * and the preview target, so no document rows are ever fetched.
 */
package com.pb.spectrum.profiling.core.aggregator.column.numeric;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.List;

import org.opensearch.search.aggregations.metrics.ExtendedStats;

public class AvgAggregator implements Aggregator {

    /**
     * Return aggregated results
     */
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
            throws ProfilingException {
        AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        // The configuration must already hold a store client, because every value below comes from
        // it; the statistics are requested for this one field, while the record count comes from a
        // separate call.
        ExtendedStats extendedStats = aggregatorConfiguration.getProfilingStoreClient()
                .getStatisticalAggregations(aggregatorConfiguration.getEsFieldSchema(), 2.0);
        aggregationResults.setTotalRecordCount(
                aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        aggregationResults.addResult("pb.metadata.profiling.server.stats.avg",
                extendedStats.getAvg());
        aggregationResults.addOptions(aggregatorConfiguration.getOptions());

        // The option is cast to String, so an ImageName stored as any other type throws
        // ClassCastException here; when the option is absent the name is simply left out.
        String chartImageName = (String) aggregatorConfiguration.getOption("ImageName");
        if (chartImageName != null) {
            aggregationResults.addOption("ImageName", chartImageName);
        }

        return aggregationResults;
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient,
                                     PreviewRequest previewRequest) {
        PreviewResults previewResults = new PreviewResults();
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        return previewResults;
    }

    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient,
                                         PreviewRequest previewRequest, List<String> rows) {
        // Row ids are ignored, so a data preview is the same name-only shell that getPreview
        // builds.
        return getPreview(profilingStoreClient, previewRequest);
    }
}
