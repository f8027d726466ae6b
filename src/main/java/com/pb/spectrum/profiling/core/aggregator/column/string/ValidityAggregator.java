/*
 * Turns the frequency counts of the parent aggregator into validity results: each counted value is
 * kept if its share of all indexed documents exceeds the semantic limit option. An extra Invalid
 * entry holds the documents not counted by any value. Previews of Invalid go to the completeness
 * aggregator's missing results, while other previews may take their value from a preview option.
 */
package com.pb.spectrum.profiling.core.aggregator.column.string;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.core.aggregator.column.CompletenessAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;

import java.util.Map;

public class ValidityAggregator extends FrequencyAggregator {

  public static final String PREVIEW_FIELD_NAME = "PreviewFieldName";


  @Override
  public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
      throws ProfilingException {
    int semanticLimit = 0;

    // The limit is a percentage with a default of 0; a stored value must be an Integer for the
    // cast, and the default is written back into the configuration.
    if (aggregatorConfiguration.getOptions() != null && aggregatorConfiguration
        .getOption("pb.metadata.profiling.server.stats.options.semanticlimit") != null) {
      semanticLimit = (int) aggregatorConfiguration
          .getOption("pb.metadata.profiling.server.stats.options.semanticlimit");
    } else {
      aggregatorConfiguration.addOption("pb.metadata.profiling.server.stats.options.semanticlimit",
          semanticLimit);
    }
    ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
    AggregationResults frequencyAggregationResult = super.getResults(aggregatorConfiguration);
    AggregationResults semanticAggregationResults = new AggregationResultsImpl();
    long totalValidCount = 0;
    if (frequencyAggregationResult != null) {
      Map<String, Object> valueBasedCount = frequencyAggregationResult.getResults();
      if (valueBasedCount != null && valueBasedCount.size() > 0) {
        // CHECKSTYLE:OFF
        semanticAggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        // Example: with 1000 documents, counts A=600 and B=5, and a limit of 1, A at 60% is kept
        // and B at 0.5% is dropped, yet both add to the valid total, so Invalid is 1000 - 605 =
        // 395.
        for (Map.Entry<String, Object> valueBaseCountEntry : valueBasedCount.entrySet()) {
          // Values from the frequency result must be Longs for this cast.
          long countOfIdentifiedSemanticType = (long) valueBaseCountEntry.getValue();
          // This is float division: with no indexed documents, a positive count gives Infinity and
          // a zero count gives NaN, which never passes the comparison.
          float percentage =
              ((float) countOfIdentifiedSemanticType / profilingStoreClient
                  .getIndexedDocumentCount()) * 100;
          if (percentage > semanticLimit) {
            semanticAggregationResults
                .addResult(valueBaseCountEntry.getKey(), countOfIdentifiedSemanticType);
          }
          totalValidCount += countOfIdentifiedSemanticType;
        }
        // CHECKSTYLE:ON
        long invalidCount = profilingStoreClient.getIndexedDocumentCount() - (totalValidCount);
        semanticAggregationResults.addResult("Invalid", invalidCount);
      }
      semanticAggregationResults.addOptions(frequencyAggregationResult.getOptions());
    }
    // Set even when the frequency result is null, so the limit used is always returned.
    semanticAggregationResults
        .addOption("pb.metadata.profiling.server.stats.options.semanticlimit", semanticLimit);
    return semanticAggregationResults;
  }

  @Override
  public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient,
                                   PreviewRequest previewRequest) throws ProfilingException {
    if (previewRequest.getValue().equals("Invalid")) {
      CompletenessAggregator completenessAggregator = new CompletenessAggregator();
      return completenessAggregator.getMissingResults(profilingStoreClient, previewRequest);
    }

    // A PreviewFieldName statistics option replaces the requested value before the parent preview
    // runs.
    if (previewRequest.getStatisticsOptions().containsKey(PREVIEW_FIELD_NAME)) {
      previewRequest
          .setValue((String) previewRequest.getStatisticsOptions().get(PREVIEW_FIELD_NAME));
    }

    return super.getPreview(profilingStoreClient, previewRequest);
  }
}
