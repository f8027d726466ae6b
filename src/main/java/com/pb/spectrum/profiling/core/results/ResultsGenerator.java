/*
 * Defines how results are produced for one kind of entity: getStats runs the aggregators described
 * by the runtime metadata and returns statistics, while getPreview answers a single preview
 * request for one aggregator type.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.List;

public interface ResultsGenerator {

	public List<Statistics> getStats(ProfilingStoreClient client, EntityRuntimeMetadata entityMetadata) throws ProfilingException;

	public PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest previewRequest) throws ProfilingException;
}
