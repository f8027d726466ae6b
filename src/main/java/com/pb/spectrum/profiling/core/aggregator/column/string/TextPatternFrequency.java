/*
 * Profiles a string column by text pattern: partitioned terms aggregations fetch each stored
 * pattern key with its document count. Each key is turned into its original regex and then into a
 * text pattern, and three maps group these counts and pattern details. StringPatternFinder folds
 * the maps into shortened patterns, which become the results together with the configuration
 * options. Previews first convert requested regexes back to the stored hybrid form.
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
import com.pb.spectrum.profiling.rule.textPattern.StringPatternFinder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.IncludeExclude;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class TextPatternFrequency implements Aggregator {

  private static final String REGEX_PATTERN_FREQUENCY = "RegexPatternFrequency";
  private static final String PROP_TERM_DOC_COUNT = "TermCount";
  private static final String PROP_TERM_SIZE = "TermSize";

  @Override
  public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration)
      throws ProfilingException {

    ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
    ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();
    // Defaults are 50 keys in total, keys found in at least one document, and 5000 keys fetched
    // per request; getTermSize may replace the 50 from the TermSize option.
    int termSize = 50;
    long termDocCount = 1l;
    int chunkSize = 5000;
    termSize = getTermSize(aggregatorConfiguration, termSize, PROP_TERM_SIZE);
    if (aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT) != null) {
      // A stored TermCount must be a Long for this cast; when absent, the default is written back
      // so the returned options show the value used.
      termDocCount = (long) aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT);
    } else {
      aggregatorConfiguration.addOption(PROP_TERM_DOC_COUNT, termDocCount);
    }
    // Splits the requested keys into requests of at most chunkSize: 50 keys gives ceil(0.01) = 1
    // partition, and 12000 keys gives ceil(2.4) = 3.
    int numPartitions = (int) Math.ceil((double) termSize / chunkSize);
    AggregationResults aggregationResults = new AggregationResultsImpl();
    aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
    Map<String, Map<String, Long>> textPatternsToRegexMap = new HashMap<>();
    Map<String, Map<String, Map<String, Long>>> textRegexGroupPatternInfoMap = new HashMap<>();
    Map<String, Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>>
        shortTextPatternInfoMap = new HashMap<>();
    for (int iteration = 0; iteration < numPartitions; iteration++) {
      // IncludeExclude(iteration, numPartitions) makes OpenSearch hash each key into one of
      // numPartitions groups and return only this group's keys, so every key is seen in at most
      // one iteration.
      TermsAggregationBuilder termsBuilder =
          AggregationBuilders.terms(REGEX_PATTERN_FREQUENCY)
              .field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName())
              .size(chunkSize).minDocCount(termDocCount)
              .includeExclude(new IncludeExclude(iteration, numPartitions));

      SearchResponse sr =
          getSearchResponseForAggregation(aggregatorConfiguration, null, null, termsBuilder);
      Terms terms = sr.getAggregations().get(REGEX_PATTERN_FREQUENCY);
      List<? extends Terms.Bucket> buckets = terms.getBuckets();
      for (Terms.Bucket bucket : buckets) {
        // Only string fields are processed, and empty keys are skipped; for other fields all maps
        // stay empty and no results are produced.
        if (esFieldSchema.getType().equals("string") && !"".equals(bucket.getKeyAsString())) {
          String regexPattern = bucket.getKeyAsString();
          // Stored keys are hybrid patterns; several recovered regexes may share one text pattern,
          // so they are collected under it with their counts.
          regexPattern = StringPatternFinder.getOriginalRegexFromHybridPattern(regexPattern);
          String textPattern = StringPatternFinder.generateTextPatternFromRegex(regexPattern);
          long patternCount = bucket.getDocCount();
          Map<String, Long> regexPatternCount =
              textPatternsToRegexMap.computeIfAbsent(textPattern, k -> new HashMap<>());
          regexPatternCount.put(regexPattern, patternCount);
          // Get Text Pattern Details and Unique Text Pattern Details
          Map<String,  Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>>
              textPatternInfoMap =
              StringPatternFinder.generateUniquePatternFromTextPattern(textPattern);
          // The inner maps are used only when both levels are non-empty, and only the first key
          // each one iterates to is taken.
          if (textPatternInfoMap.keySet().stream().findFirst().isPresent()
              && textPatternInfoMap.get(textPatternInfoMap.keySet().stream()
              .findFirst().get()).keySet().stream().findFirst().isPresent()) {
            String uniqueTextPattern = textPatternInfoMap.keySet().stream().findFirst().get();
            String regexTextPattern = textPatternInfoMap.get(uniqueTextPattern).keySet().stream()
                .findFirst().get();

            Map<String, Map<String, Long>> patternMap =
                textRegexGroupPatternInfoMap
                    .computeIfAbsent(regexTextPattern, k -> new HashMap<>());
            // This stores the same inner map held in textPatternsToRegexMap, so regexes added
            // later for this text pattern also appear here.
            patternMap.put(textPattern, textPatternsToRegexMap.get(textPattern));

            Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>
                linkedListAbstractMap = shortTextPatternInfoMap.computeIfAbsent(
                    uniqueTextPattern, k -> new HashMap<>());
            // Keeps the character details of the grouping regex under its unique pattern for the
            // shortening step.
            linkedListAbstractMap.put(regexTextPattern,
                textPatternInfoMap.get(uniqueTextPattern).get(regexTextPattern));
          }
        }
      }
    }

    // Generate Short Pattern Map
    Map<String, Map<String, Map<String, Long>>> finalTextPatternsToRegexMap =
        StringPatternFinder.generateShortenedTextPatternMap(shortTextPatternInfoMap,
            textRegexGroupPatternInfoMap);

    // Generate Short Text and Regex Map
    final Map<String, Map<String, Map<String, Map<String, Long>>>> finalShortPatternMap =
        StringPatternFinder.generateShortenedTextAndRegexPatternMap(
            finalTextPatternsToRegexMap);

    for (Map.Entry<String, Map<String, Map<String, Map<String, Long>>>> textPatternToRegexEntry
        : finalShortPatternMap.entrySet()) {
      // Each top-level key of the shortened map becomes one result holding its nested regex
      // counts.
      aggregationResults.addResult(textPatternToRegexEntry.getKey(),
          textPatternToRegexEntry.getValue());
    }
    aggregationResults.addOptions(aggregatorConfiguration.getOptions());
    return aggregationResults;
  }

  @Override
  public PreviewResults getDataPreview(ProfilingStoreClient profilingStoreClient,
      PreviewRequest previewRequest, List<String> rowIds) throws ProfilingException {
    // Without row ids, the overridden getPreview below converts the requested patterns; with row
    // ids, the interface default handles the request unchanged.
    if (CollectionUtils.isEmpty(rowIds)) {
      return getPreview(profilingStoreClient, previewRequest);
    }
    return Aggregator.super.getDataPreview(profilingStoreClient, previewRequest, rowIds);
  }

  @Override
  public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient,
      PreviewRequest previewRequest) throws ProfilingException {
    String previewFor = previewRequest.getValue();
    // The request is changed in place, so the caller's PreviewRequest holds hybrid patterns
    // afterwards, the same form as the aggregated keys.
    previewFor = StringPatternFinder.getHybridPatternFromOriginalRegex(previewFor);
    previewRequest.setValue(previewFor);
    // The list of values is optional; when present, each entry is converted the same way and the
    // list is replaced by a new one.
    if (previewRequest.getValues() != null) {
      List<String> regexPatternList = new ArrayList<>();
      for (String value : previewRequest.getValues()) {
        regexPatternList.add(StringPatternFinder.getHybridPatternFromOriginalRegex(value));
      }
      previewRequest.setValues(regexPatternList);
    }
    return Aggregator.super.getPreview(profilingStoreClient, previewRequest);
  }

}
