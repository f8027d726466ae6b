/*
 * Finds the most frequent predicted semantic type of a column across one or more rules, and
 * reports every other type as an outlier with its count. getResults takes the top count over all
 * rules and checks it against a threshold derived from the record counts. It then gathers the
 * outlier rows, the store field each type was counted on and any preview value remappings. For
 * rules other than Prof_Semantic_Analysis it also collects the regex patterns the index holds for
 * each outlier, and buildAggregationResult packages all this into a table plus options. getPreview
 * and getValidValuePreview later read those options back from the request's statistics options to
 * turn a clicked type name into a field query, using the inherited preview and search helpers.
 */
package com.pb.spectrum.profiling.core.aggregator.column;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

public class SemanticTypeOutlierAggregator extends OutlierAggregator {
    /**
     * Option key under which the configuration holds, per rule name, a map from statistic name to
     * its column statistics.
     */
    public static final String SEMANTIC_STATS = "SemanticStats";

    /**
     * Statistic key inside each rule's map; its results map each predicted type name to a Long
     * count, plus an Invalid entry that both loops skip.
     */
    public static final String PREDICTED_SEMANTIC_TYPE = "PredictedSemanticType";

    /**
     * Long count read from the configuration and subtracted from the indexed total when sizing the
     * validity threshold, together with the blank count below.
     */
    public static final String INCOMPLETE_RECORDS = "IncompleteRecords";

    public static final String BLANK_RECORDS = "BlankRecords";

    /**
     * Shown as the valid type when no type reaches the threshold; getValidValuePreview treats this
     * value as a request for records that match none of the listed types.
     */
    private static final String NO_SEMANTIC_TYPE_DETECTED = "none";

    /**
     * Option key for the map from type name to store field name, written by buildAggregationResult
     * and read back by both preview methods.
     */
    private static final String PREVIEW_FIELDS_INFO = "PreviewFieldsInfo";

    /**
     * Returns null when no outlier row is found, otherwise the built result plus an
     * outlierIdentifierRegex option mapping each outlier type to the regex patterns found for it.
     */
    @Override
    public AggregationResults
    getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {

        AggregationResults aggregationResults = null;
        Map<String, Map<String, ColumnStatisticsEntity>> semanticRuleStats =
                (Map<String, Map<String, ColumnStatisticsEntity>>) aggregatorConfiguration.getOption(SEMANTIC_STATS);
        Map<String , Object> outlierIdentifierRegexOptions = new HashMap<>();
        //Get rest high level client to query indexed records
        RestHighLevelClient highLevelClient = aggregatorConfiguration.getProfilingStoreClient().getHighLevelRestClient();
        String indexName = aggregatorConfiguration.getProfilingStoreClient().getIndexName();

        List<Object[]> semanticTypeOutliers = new ArrayList<>();
        long totalOutlierCount = 0;
        String detectedSemanticType = "";
        String detectedFieldName = "";
        long maxCount = 0;
        long totalRecordCount = aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount();
        long incompleteRecords = (Long)aggregatorConfiguration.getOption(INCOMPLETE_RECORDS);
        long blankRecords = (Long)aggregatorConfiguration.getOption(BLANK_RECORDS);

        // Half of the records that are neither incomplete nor blank, using integer division: 1000
        // indexed, 100 incomplete and 100 blank give (1000 - 200) / 2 = 400, so the top type needs
        // a count of at least 400 to be kept as valid.
        long validRecordsCount = (totalRecordCount - (incompleteRecords + blankRecords)) / 2;
        // Maps type name to the store field its count came from; a type seen under two rules keeps
        // the field of the later rule.
        Map<String, String> outlierValueVsFieldName = new HashMap<>();

        // maxCount, the type and its field are not reset per rule, so they end up holding the
        // single highest non-Invalid count over all rules; only a strictly larger count replaces
        // them, so ties keep the first type seen.
        for(Map.Entry<String, Map<String, ColumnStatisticsEntity>> ruleWiseSemanticStats: semanticRuleStats.entrySet()) {
            ColumnStatisticsEntity detectedSemanticStats = ruleWiseSemanticStats.getValue().get(PREDICTED_SEMANTIC_TYPE);
            for (Map.Entry<String, Object> detectedResults :
                    detectedSemanticStats.getAggregationResults().getResults().entrySet()) {
                if (!detectedResults.getKey().equals("Invalid") && (Long) detectedResults.getValue() > maxCount) {
                    maxCount = (Long) detectedResults.getValue();
                    detectedSemanticType = detectedResults.getKey();
                    detectedFieldName = detectedSemanticStats.getProfilingStoreFieldName();
                }
            }
             /*
              if the occurrence (maxCount) of any semantic type is less than the threshold record count, then do not mark
              semantic type as valid
            */
            if (maxCount < validRecordsCount) {
                // Checked after every rule against the running maximum, so the final outcome
                // depends only on the overall top count; for example a top count of 350 against a
                // threshold of 400 leaves the type as none.
                detectedSemanticType = NO_SEMANTIC_TYPE_DETECTED;
            }
        }

        // the valid type is the most frequent one of all the rules: every other type of every rule is an outlier
        for(Map.Entry<String, Map<String, ColumnStatisticsEntity>> ruleWiseSemanticStats: semanticRuleStats.entrySet()) {
            ColumnStatisticsEntity detectedSemanticStats = ruleWiseSemanticStats.getValue().get(PREDICTED_SEMANTIC_TYPE);
            for (Map.Entry<String, Object> detectedResults :
                    detectedSemanticStats.getAggregationResults().getResults().entrySet()) {
                // Since maxCount is the overall maximum, the count test always holds, so every
                // non-Invalid type other than the valid one becomes an outlier, and when the type
                // is none every non-Invalid type does; && binds tighter than ||, and the outer
                // Invalid test applies to both branches.
                if (!detectedResults.getKey().equals("Invalid") && ((Long) detectedResults.getValue() <= maxCount && !detectedResults.getKey().equals(detectedSemanticType) ||
                        detectedSemanticType.equals(NO_SEMANTIC_TYPE_DETECTED))) {
                    // Each row is [type name, Long count]; the sort and the table read the count
                    // at index 1.
                    List<Object> outliers = new ArrayList<>();
                    outliers.add(detectedResults.getKey());
                    outliers.add(detectedResults.getValue());
                    totalOutlierCount += (Long) detectedResults.getValue();
                    outlierValueVsFieldName.put(detectedResults.getKey(), detectedSemanticStats.getProfilingStoreFieldName());
                    semanticTypeOutliers.add(outliers.toArray(new Object[outliers.size()]));

                    // Remappings carried by this rule's results are merged into one map shared
                    // through the configuration and created on first use, so a later rule
                    // overwrites an earlier entry for the same key.
                    Object semanticPreviewMappings =  detectedSemanticStats.getAggregationResults()
                                                        .getOptions("PreviewValueMappings");
                    if(null != semanticPreviewMappings) {
                        Object previewMappings = aggregatorConfiguration.getOption("PreviewValueMappings");
                            if(null == previewMappings) {
                                aggregatorConfiguration.addOption("PreviewValueMappings", new HashMap<>());
                            }

                            Map<String, String> previewValueToFieldValueMap = (Map<String, String>)aggregatorConfiguration.getOption("PreviewValueMappings");
                            previewValueToFieldValueMap.putAll((Map)semanticPreviewMappings);
                    }

                    //Fetch regex used on profiling store fields
                    if(!"Prof_Semantic_Analysis".equals(ruleWiseSemanticStats.getKey())) {
                        // One set per outlier entry, filled across all string fields, so it
                        // gathers the patterns of every hit whose string field matches the type
                        // name.
                        Set<String> regexForSemanticType = new HashSet<>();
                        //Get all profiling store string fields
                        List<ESFieldSchema> esFieldSchemas = aggregatorConfiguration.getEsFieldSchemas().stream().filter(fieldSchema ->
                                fieldSchema.getType().equals("string")).collect(Collectors.toList());

                        // One search per string-typed field; the Regex Pattern field list is
                        // rebuilt on each pass but does not depend on the loop variable.
                        for(ESFieldSchema esFieldSchema : esFieldSchemas) {
                            //Get all 'Regex Pattern' fields for building search request
                            List<ESFieldSchema> esFieldSchemasList = aggregatorConfiguration.getEsFieldSchemas().stream().filter(esSchema ->
                                            esSchema.getIndexFieldName().endsWith("Regex Pattern")).collect(Collectors.toList());

                            //Build search request
                            SearchRequest searchRequest = new SearchRequest(indexName);
                            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
                            // Match query for the outlier type name on this string field,
                            // returning at most maxSize hits and fetching only the Regex Pattern
                            // fields.
                            searchSourceBuilder.query(QueryBuilders.matchQuery(esFieldSchema.getIndexFieldName(), detectedResults.getKey()));
                            searchSourceBuilder.size(maxSize);
                            Object[] fieldNames = esFieldSchemasList.stream().map(ESFieldSchema::getIndexFieldName).toArray();
                            // fetchSource takes a String array, so the names collected as Object[]
                            // are copied over one by one.
                            String[] esFieldNames = new String[fieldNames.length];
                            for (int i = 0; i < fieldNames.length; i++){
                                esFieldNames[i] = String.valueOf(fieldNames[i]);
                            }

                            searchSourceBuilder.fetchSource(esFieldNames, null);
                            searchRequest.source(searchSourceBuilder);

                            //Get regex patterns
                            try {
                                SearchResponse response = highLevelClient.search(searchRequest, RequestOptions.DEFAULT);
                                for (SearchHit hit : response.getHits()) {
                                    if(esFieldSchemasList.size() > 0) {
                                        // Only the first Regex Pattern field is read from each
                                        // hit; with no such field in the schema nothing is added.
                                        regexForSemanticType.add((String) hit.getSourceAsMap().get(esFieldSchemasList.get(0).getIndexFieldName()));
                                    }
                                }
                            } catch (IOException e) {
                                // An I/O failure of any search aborts the whole aggregation,
                                // keeping only the original message.
                                throw new ProfilingException("Exception in getSearchResponseForAggregation : " + e.getMessage());
                            }

                            //Build information to be stored in AggregationResults object
                            outlierIdentifierRegexOptions.put(detectedResults.getKey(), regexForSemanticType);
                        }

                    }
                }
            }
        }

        // Add valid value to the outlier map
        if(maxCount >= validRecordsCount) {
            // The valid type joins the field map only when it passed the threshold, so
            // getValidValuePreview can resolve its field; for none nothing is added, and its
            // must-not query then excludes just the outlier types.
            outlierValueVsFieldName.put(detectedSemanticType, detectedFieldName);
        }

        // Sorts by count in descending order: for the pair (50, 120) the comparator returns 120 -
        // 50 = 70, so the 120 row moves ahead.
        semanticTypeOutliers.sort((p1, p2) -> {
            Long firstValue = (Long)p1[1];
            Long secondValue = (Long)p2[1];
            return (int) (secondValue -  firstValue);
        });

        // With no outlier rows the method returns null and no regex option is produced.
        if(semanticTypeOutliers.size() > 0) {
            aggregationResults =
                    buildAggregationResult(aggregatorConfiguration, detectedSemanticType, semanticTypeOutliers, totalOutlierCount, outlierValueVsFieldName);
            aggregationResults.addOption("outlierIdentifierRegex", outlierIdentifierRegexOptions);
        }
        return aggregationResults;
    }

    /**
     * Packages the rows as a table under the outlier semantic type key, with the valid type as
     * header, and attaches preview labels, total count, description and the two maps the preview
     * methods need.
     */
    private AggregationResults
    buildAggregationResult(AggregatorConfiguration aggregatorConfiguration, String detectedSemanticType,
            List<Object[]> semanticTypeOutliers, long totalOutlierCount, Map<String, String> outlierValueVsFieldName) {
        AggregationResults aggregationResults = new AggregationResultsImpl();

        // Empty only when the first loop never picked a type, for example when every count is 0
        // and the threshold is 0 or less; it is then reported as none.
        if (detectedSemanticType.equals("")) {
            detectedSemanticType = NO_SEMANTIC_TYPE_DETECTED;
        }
        TabularStatsResults tabularStatsResults = new TabularStatsResults();
        tabularStatsResults.setGridLabels(getLabels(aggregatorConfiguration));
        tabularStatsResults.setValues(semanticTypeOutliers);
        tabularStatsResults
                .addHeader("pb.metadata.profiling.server.stats.validsemantictype", detectedSemanticType);
        tabularStatsResults.setTotalOutlierCount(totalOutlierCount);
        aggregationResults.addResult("pb.metadata.profiling.server.stats.outliersemantictype", tabularStatsResults);
        // Starts from the inherited preview labels, drops the valid-range entry and adds one for
        // the valid semantic type, whose value type getPreview routes to getValidValuePreview.
        Map<String, String> previewValueInfo = super.getPreviewValueInfo(aggregatorConfiguration);
        previewValueInfo.remove("pb.metadata.profiling.server.stats.outliervalidrange");
        previewValueInfo
                .put("pb.metadata.profiling.server.stats.validsemantictype", "pb.metadata.profiling.server.stats.validsemantictype");
        aggregationResults.addResult("pb.metadata.profiling.server.stats.outlierpreviewvalueinfo", previewValueInfo);
        aggregationResults.setTotalRecordCount(aggregatorConfiguration.getProfilingStoreClient().getIndexedDocumentCount());
        aggregationResults
                .setDescription("pb.metadata.profiling.server.stats.description.outliersemantic");
        aggregationResults.addOption(PREVIEW_FIELDS_INFO, outlierValueVsFieldName);

        // Copied only if some rule supplied mappings; otherwise the option is absent and both
        // preview methods skip remapping.
        Object previewValueMappings = aggregatorConfiguration.getOption("PreviewValueMappings");
        if(null != previewValueMappings) {
            aggregationResults.addOption("PreviewValueMappings", previewValueMappings);
        }
        return aggregationResults;
    }

    @Override
    public PreviewResults
    getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // Any non-empty value type other than the outlier value type and the configured outlier
        // field name is not an outlier preview: the valid semantic type goes to
        // getValidValuePreview and anything else gets a blank preview.
        if(!previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.outliervalue")
                && !previewRequest.getValueType().equals(previewRequest.getStatisticsOptions().get(OUTLIER_FIELD_NAME))
                && !previewRequest.getValueType().isEmpty()) {
            if(previewRequest.getValueType().equals("pb.metadata.profiling.server.stats.validsemantictype")) {
                return getValidValuePreview(profilingStoreClient, previewRequest);
            } else {
                return getBlankPreview(previewRequest);
            }
        }
        Map<String, String> outlierValueVsFieldName =
                (Map<String, String>)previewRequest.getStatisticsOptions().get(PREVIEW_FIELDS_INFO);

        // Outlier preview: the clicked type name is resolved to the store field it was counted on,
        // using the map stored at aggregation time.
        String fieldName = outlierValueVsFieldName.get(previewRequest.getValue());
        previewRequest.setFieldName(fieldName);

        Object previewValueMappings = previewRequest.getStatisticsOptions().get("PreviewValueMappings");
        if(null != previewValueMappings) {
            // The value is replaced only when a mapping exists; the field was looked up before
            // this, so it uses the original type name.
            String mappedValue = ((Map<String, String>)previewValueMappings).get(previewRequest.getValue());
                if(null != mappedValue) {
                    previewRequest.setValue(mappedValue);
                }
        }

        return super.getPreview(profilingStoreClient, previewRequest);
    }

    @Override
    public PreviewResults
    getValidValuePreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {

        Map<String, String> outlierValueVsFieldNameMap =
                (Map<String, String>) previewRequest.getStatisticsOptions().get(PREVIEW_FIELDS_INFO);

        // For a real type this follows the same field lookup and remapping as the outlier path of
        // getPreview.
        if (!previewRequest.getValue().equals(NO_SEMANTIC_TYPE_DETECTED)) {
            String fieldName = outlierValueVsFieldNameMap.get(previewRequest.getValue());
            previewRequest.setFieldName(fieldName);

            Object previewValueMappings = previewRequest.getStatisticsOptions().get(
                    "PreviewValueMappings");
            if (null != previewValueMappings) {
                String mappedValue =
                        ((Map<String, String>) previewValueMappings).get(previewRequest.getValue());
                if (null != mappedValue) {
                    previewRequest.setValue(mappedValue);
                }
            }

            return super.getPreview(profilingStoreClient, previewRequest);
        }

        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        // Each entry adds a must-not term query of field equals type name, so a record is kept
        // only if it holds none of the listed values on their fields; an empty map leaves a bool
        // query with no clauses, which matches every record.
        for (Map.Entry<String, String> outlierValueVsFieldName : outlierValueVsFieldNameMap.entrySet()) {
            boolQueryBuilder.mustNot(QueryBuilders.termQuery(outlierValueVsFieldName.getValue(),
                    outlierValueVsFieldName.getKey()));
        }

        // The search goes through the inherited getSearchResponseForQuery using query-then-fetch.
        SearchResponse response = getSearchResponseForQuery(profilingStoreClient, boolQueryBuilder, null, 1000, null,
                SearchType.QUERY_THEN_FETCH, false, null);
        PreviewResults previewResults = new PreviewResults();
        previewResults.setPreviewFor(previewRequest.getPreviewFor());
        previewResults.setStatsName(previewRequest.getStatsName());
        previewResults.setValueForWhichPreviewHasBeenGenerated(previewRequest.getValue());
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

        // Each hit's full source map becomes one preview row; from and to below are copied from
        // the request unchanged.
        for (SearchHit hit : response.getHits()) {
            results.add(hit.getSourceAsMap());
        }

        previewResults.setResults(results);
        previewResults.setFrom(previewRequest.getFrom());
        previewResults.setTo(previewRequest.getTo());
        return previewResults;
    }
}
