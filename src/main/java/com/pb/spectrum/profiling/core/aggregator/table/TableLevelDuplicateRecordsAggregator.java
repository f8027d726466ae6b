/*
 * Picks columns worth matching on from earlier column-level statistics, then pulls the index's
 * documents and hands them to DuplicateRecordExtractor to group duplicates. A column is kept only
 * when it passes four checks in order: a wanted semantic type or a detected string data type, no
 * excluded semantic type, completeness above 70 percent, and a distinct ratio above 5 percent. The
 * chosen columns go to the extractor as a map from column name to that column's top semantic type,
 * or "NONE". Results are filled only when at least one column qualifies and the extractor returns
 * some groups.
 */
package com.pb.spectrum.profiling.core.aggregator.table;

import com.g1.cdq.common.matching.DuplicateRecordExtractor;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchType;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * Finds duplicate records using the columns selected by semantic type, data
 * type, completeness and distinctness.
 *
 */
public class TableLevelDuplicateRecordsAggregator implements TableLevelAggregator
{

    /**
     * This detected data type value lets a column through the data type check even when its
     * semantic type is not in the include list.
     */
    private static final String STRING_DATA_TYPE = "string";
    /**
     * Suffix of the internal completeness fields stored on each document. getData drops any field
     * whose name ends with it, so these fields never take part in matching.
     */
    private static final String TABLE_LEVEL_NULL_FIELD_NAME = "TableLevelStatsFieldInternalRule_Completeness";
    //@formatter:off
    private static final List<String> INCLUDE_SEMANTIC_TYPES = Arrays.asList(new String[]{"FirstName",
            "LastName", "CreditCard", "Email", "IBAN", "Phone", "SSN"});

    /**
     * These semantic types disqualify a column outright. The check runs after the data type
     * filter, so even a string column is dropped if its top semantic type is one of these.
     */
    private static final List<String> EXCLUDE_SEMANTIC_TYPES = Arrays.asList(new String[]{"Title", "Gender",
            "City", "State", "Country", "CountryCodeIso2", "CountryCodeIso3", "Nationality",
            "VehicleIdentificationNumber", "Organization"});
    //@formatter:on

    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException
    {
        AggregationResultsImpl aggregationResults = new AggregationResultsImpl();
        RestHighLevelClient highLevelRestClient = aggregatorConfiguration.getProfilingStoreClient()
                .getHighLevelRestClient();
        String indexName = aggregatorConfiguration.getProfilingStoreClient().getIndexName();
        // The options must hold the column-level statistics under COLUMN_LEVEL_STATS, keyed by
        // column name. Each Statistics in the lists must be a ColumnStatisticsEntity, because the
        // filters below cast every one.
        Map<String, List<Statistics>> columnWiseStats = (Map<String, List<Statistics>>) aggregatorConfiguration
                .getOption(COLUMN_LEVEL_STATS);
        Map<String, String> selectedColumns = selectColumnsForMatching(columnWiseStats);
        if (selectedColumns.size() > 0)
        {
            try
            {
                List<Map<String, String>> data = getData(highLevelRestClient, indexName);
                Map<String, List<Map<String, String>>> duplicateRecords = DuplicateRecordExtractor.INSTANCE
                        .getDuplicateRecords(data, selectedColumns);
                // When the extractor finds no groups, nothing is set, and the caller gets an empty
                // result with no type, options or total count.
                if (duplicateRecords.size() != 0)
                {
                    aggregationResults.addOption("selectedFields", selectedColumns);
                    aggregationResults.setTotalRecordCount(data.size());
                    aggregationResults.setType(TableLevelDuplicateRecordsAggregator.class.getName());
                    duplicateRecords.forEach(aggregationResults::addResult);
                }
            }
            catch (IOException e)
            {
                // Only the message of the I/O failure is carried over; the cause is not attached.
                throw new ProfilingException(e.getMessage());
            }
        }
        return aggregationResults;
    }

    /**
     * Fetches up to 10000 documents of the index as string maps, leaving out the
     * internal completeness fields.
     */
    private List<Map<String, String>> getData(RestHighLevelClient highLevelRestClient, String indexName)
            throws IOException
    {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        SearchRequest searchRequest = new SearchRequest(indexName);
        searchRequest.searchType(SearchType.DFS_QUERY_THEN_FETCH);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        searchSourceBuilder.fetchSource(true);
        searchSourceBuilder.size(10000);
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = highLevelRestClient.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        SearchHit[] searchHits = hits.getHits();
        for (SearchHit searchHit : searchHits)
        {
            Map<String, Object> sourceAsMap = searchHit.getSourceAsMap();
            Map<String, String> row = new HashMap<>();
            for (Map.Entry<String, Object> field : sourceAsMap.entrySet())
            {
                if (!field.getKey().endsWith(TABLE_LEVEL_NULL_FIELD_NAME))
                {
                    // Values become strings, and a null value becomes "", so the extractor always
                    // receives non-null strings for every kept field.
                    String value = "";
                    if (field.getValue() != null && field.getValue() != "")
                    {
                        value = field.getValue().toString();
                    }
                    row.put(field.getKey(), value);
                }
            }
            data.add(row);
        }
        return data;
    }

    private Map<String, String> selectColumnsForMatching(Map<String, List<Statistics>> columnLevelStats)
    {

        // Semantic types are worked out once for all columns first, because the data type and
        // exclusion filters look up a column's type by the entity's column name.
        Map<String, String> columnSemanticTypeMapping = columnSemanticTypeMapping(columnLevelStats);
        // The filters short-circuit per column in this order. The resulting map goes from column
        // name to its top semantic type.
        return columnLevelStats.entrySet().stream()
                // Data Type Filtering
                .filter(columnStats -> dataTypeFilter(columnSemanticTypeMapping, columnStats.getValue()))
                // Semantic Type Filtering
                .filter(columnStats -> semanticTypeFiltering(columnSemanticTypeMapping, columnStats.getValue()))
                // Completeness Filtering
                .filter(columnStats -> completenessFiltering(columnStats.getValue()))
                // Distinct Filtering
                .filter(columnStats -> distinctFiltering(columnStats.getValue())).collect(Collectors.toMap(Map.Entry::getKey,
                columnStats -> columnSemanticTypeMapping.get(columnStats.getKey()), (a, b) -> b));

    }

    private Map<String, String> columnSemanticTypeMapping(Map<String, List<Statistics>> columnLevelStats)
    {
        return columnLevelStats.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, this::getSemanticType, (a, b) -> b));
    }

    private boolean dataTypeFilter(Map<String, String> columnSemanticTypeMapping, List<Statistics> columnStats)
    {
        // The column passes when any of its entities satisfies typeFilter. Because the include
        // check depends only on the column, an included semantic type lets the column through
        // whatever its detected data type is.
        return columnStats.stream().map(statistics -> (ColumnStatisticsEntity) statistics)
                .anyMatch(columnStatisticsEntity -> typeFilter(columnSemanticTypeMapping, columnStatisticsEntity));
    }

    private boolean typeFilter(Map<String, String> columnSemanticTypeMapping,
                               ColumnStatisticsEntity columnStatisticsEntity)
    {
        // && binds tighter than ||, so this reads as: an included semantic type, or a
        // DataTypeDetector entity whose detected data type is "string".
        return INCLUDE_SEMANTIC_TYPES.contains(columnSemanticTypeMapping.get(columnStatisticsEntity.getColumnName()))
                || columnStatisticsEntity.getAggregatorType().equals(AggregatorType.DataTypeDetector.name()) && columnStatisticsEntity
                .getAggregationResults().getResult("pb.metadata.profiling.server.stats.detecteddatatype")
                .equals(STRING_DATA_TYPE);
    }

    private boolean semanticTypeFiltering(Map<String, String> columnSemanticTypeMapping, List<Statistics> value)
    {
        // The column passes only when no entity's column name maps to an excluded semantic type. A
        // column whose type is "NONE" therefore always passes this check.
        return value.stream().map(statistics -> (ColumnStatisticsEntity) statistics)
                .noneMatch(columnStatisticsEntity -> EXCLUDE_SEMANTIC_TYPES
                        .contains(columnSemanticTypeMapping.get(columnStatisticsEntity.getColumnName())));
    }

    private boolean completenessFiltering(List<Statistics> value)
    {
        // A column with no Completeness entity fails, because anyMatch on an empty stream is
        // false.
        return value.stream().map(statistics -> (ColumnStatisticsEntity) statistics)
                .filter(columnStatisticsEntity -> columnStatisticsEntity.getAggregatorType()
                        .equals(AggregatorType.Completeness.toString()))
                .anyMatch(columnStatisticsEntity -> getCompletenessPercentage(columnStatisticsEntity) > 0.70);
    }

    private double getCompletenessPercentage(ColumnStatisticsEntity columnStatisticsEntity)
    {

        AggregationResults aggregationResults = columnStatisticsEntity.getAggregationResults();
        // Each count may be stored as any object whose toString is a whole number. A missing key
        // counts as zero.
        long complete = Long.parseLong(aggregationResults.getResults().getOrDefault("Complete", "0").toString());
        long emptyString = Long.parseLong(aggregationResults.getResults().getOrDefault("Empty String", "0").toString());
        long nullCount = Long.parseLong(aggregationResults.getResults().getOrDefault("Null", "0").toString());
        long total = complete + emptyString + nullCount;
        // Worked case: Complete 80, Empty String 5 and Null 15 give 80 / 100 = 0.80, which passes.
        // With all three keys missing, the total is zero and the result is 0.
        return total == 0 ? 0 : (double) complete / total;
    }

    private boolean distinctFiltering(List<Statistics> value)
    {
        return value.stream().map(statistics -> (ColumnStatisticsEntity) statistics)
                .filter(columnStatisticsEntity -> columnStatisticsEntity.getAggregatorType().equals(AggregatorType.Unique.toString()))
                .mapToDouble(this::getDistinctPercentage).anyMatch(distinctPercentage -> 5.0 / 100 < distinctPercentage);
    }

    private Double getDistinctPercentage(ColumnStatisticsEntity columnStatisticsEntity)
    {
        AggregationResults aggregationResults = columnStatisticsEntity.getAggregationResults();
        long distinct = Long.parseLong(aggregationResults.getResults().getOrDefault("Distinct", "0").toString());
        long nonUnique = Long.parseLong(aggregationResults.getResults().getOrDefault("NonUnique", "0").toString());
        long unique = Long.parseLong(aggregationResults.getResults().getOrDefault("Unique", "0").toString());

        // Worked case: Distinct 3, Unique 2 and NonUnique 98 give 3 / 100 = 0.03, which is under
        // the 0.05 bar, so the column is dropped. Distinct 10 over the same 100 gives 0.10 and
        // passes.
        return (double) distinct / (unique + nonUnique);
    }

    private String getSemanticType(Map.Entry<String, List<Statistics>> columnStats)
    {
        for (Statistics statistics : columnStats.getValue())
        {
            ColumnStatisticsEntity columnStatisticsEntity = (ColumnStatisticsEntity) statistics;
            // Only the first SemanticTypeAggregator entity with a non-empty result decides the
            // type. An entity with empty results is skipped and the search continues.
            if (columnStatisticsEntity.getAggregatorType().equals(AggregatorType.SemanticTypeAggregator.toString()))
            {
                AggregationResults aggregationResults = columnStatisticsEntity.getAggregationResults();
                // The results are ordered by count, highest first, so the first key is the most
                // frequent semantic type. For {"Email": 40, "Phone": 60} this returns "Phone".
                Optional<Map.Entry<String, Long>> result = getSortedResults(aggregationResults.getResults())
                        .entrySet()
                        .stream()
                        .findFirst();
                if (result.isPresent())
                {
                    return result.get().getKey();
                }
            }
        }

        return "NONE";
    }

    /**
     * Sorts the results by their counts in descending order.
     */
    private Map<String, Long> getSortedResults(Map<String, Object> results)
    {
        // Each count must be a Long for the cast. The LinkedHashMap keeps the sorted order, which
        // a plain toMap would lose.
        return results.entrySet().stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), (Long) e.getValue()))
                .sorted(Comparator.comparingLong(x -> -x.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest)
            throws ProfilingException
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "pb.metadata.profiling.server.rules.description.duplicaterecordsruledescription";
    }

}
