/*
 * Shared base for outlier aggregators, holding the option keys, the range separator and the hit
 * cap that subclasses use, and a min and max threshold holder. Its helpers label the outlier grid
 * and map its columns to preview value types. Previews given row ids defer to the Aggregator
 * default; the others go to the subclass's getPreview, which may call getBlankPreview or
 * getValidValuePreview.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public abstract class OutlierAggregator implements Aggregator {

    /**
     * Option keys read from the configuration and from preview statistics options; the separator
     * both joins and splits valid range strings such as "21 to 79".
     */
    protected String OUTLIER_THRESHOLD = "OutlierThreshold";
    protected String OUTLIER_FIELD_NAME = "OutlierFieldLabel";
    protected String VALID_COUNT_SEPARATOR = " to ";

    /**
     * Cap on hits fetched per outlier range search, so grid counts reflect at most this many
     * records from each side.
     */
    protected int maxSize = 10000;

    /**
     * Bounds of the valid range; the numeric subclass treats values strictly below minThreshold or
     * strictly above maxThreshold as outliers.
     */
    protected class OutlierThreshold {
        private double minThreshold;
        private double maxThreshold;

        public OutlierThreshold(double minThreshold, double maxThreshold) {
            this.minThreshold = minThreshold;
            this.maxThreshold = maxThreshold;
        }

        protected double getMinThreshold() {
            return minThreshold;
        }

        protected double getMaxThreshold() {
            return maxThreshold;
        }

    }

    /**
     * Maps each grid key to the value type a preview request carries for it. With a field label
     * set, both the label column and the count column map to the label, so a preview from either
     * column uses the same value type; otherwise both map to the default outlier value type.
     */
    protected Map<String, String> getPreviewValueInfo(AggregatorConfiguration aggregatorConfiguration) {
        final Map<String, String> previewValueInfo = new HashMap<>();

        String opFieldName = (String) aggregatorConfiguration.getOptions().get(OUTLIER_FIELD_NAME);
        if (opFieldName != null) {          //When an outlier field label is set
            previewValueInfo.put(opFieldName, opFieldName);
            previewValueInfo.put("pb.metadata.profiling.server.stats.outliercount", opFieldName);
        } else {                            //Default outlier value labels
            previewValueInfo.put("pb.metadata.profiling.server.stats.outliervalue", "pb.metadata.profiling.server.stats.outliervalue");
            previewValueInfo.put("pb.metadata.profiling.server.stats.outliercount", "pb.metadata.profiling.server.stats.outliervalue");
        }
        previewValueInfo.put("pb.metadata.profiling.server.stats.outliervalidrange", "pb.metadata.profiling.server.stats.outliervalidrange");

        return previewValueInfo;
    }

    /**
     * The first column shows the field label when one is set, else the default value key; the
     * second column is always the count.
     */
    protected String[] getLabels(AggregatorConfiguration aggregatorConfiguration) {
        String[] gridLabels = new String[2];
        if(aggregatorConfiguration.getOptions().get(OUTLIER_FIELD_NAME)==null) {
            gridLabels[0] = "pb.metadata.profiling.server.stats.outliervalue";
        } else {
            gridLabels[0] = (String) aggregatorConfiguration.getOption(OUTLIER_FIELD_NAME);
        }
        gridLabels[1] = "pb.metadata.profiling.server.stats.outliercount";
        return gridLabels;
    }

	// Defaults to a blank grid
	protected PreviewResults getBlankPreview(final PreviewRequest previewRequest) {
		final PreviewResults previewResults = new PreviewResults();
		previewResults.setStatsName(previewRequest.getStatsName());
		previewResults.setPreviewFor(previewRequest.getPreviewFor());
		return previewResults;
	}

    public abstract PreviewResults getValidValuePreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
            throws ProfilingException;

    /**
     * A non-empty row id list selects those records through the interface default; a null or empty
     * list falls back to the value-based preview.
     */
    @Override
    public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest, List<String> rowIds)
            throws ProfilingException {
        if (CollectionUtils.isNotEmpty(rowIds)) {
            return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
        }
        return getPreview(profilingStoreClient, previewRequest);
    }
}
