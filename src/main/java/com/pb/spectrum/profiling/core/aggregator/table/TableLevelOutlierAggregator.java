/*
 * Builds a table-level outlier grid from column-level outlier statistics, with one row per column
 * key and one count column per outlier category. Only the four outlier aggregator types are read,
 * and each tabular result they hold counts as a category. Categories missing for a column are
 * filled with 0, and TreeMap ordering keeps every row's counts in the same sorted order as the
 * labels. If there are no rows, null is returned; otherwise the grid is wrapped with the store's
 * indexed document count. getPreview returns null.
 */
package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *
 * Table level outlier aggregator calculates column wise outlier count from
 * column level aggregated outlier results.
 */

public class TableLevelOutlierAggregator implements TableLevelAggregator {

    /**
     * The configuration's store client is passed along only to supply the total record count.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        Map<String, List<Statistics>> columnLevelStats =
                (Map<String, List<Statistics>>) aggregatorConfiguration.getOption(COLUMN_LEVEL_STATS);
        return generateTableLevelStatsFromColumnStats(aggregatorConfiguration.getProfilingStoreClient(),columnLevelStats);
    }

    @Override
    public PreviewResults getPreview(ProfilingStoreClient profilingStoreClient, PreviewRequest previewRequest) throws ProfilingException {
        // This aggregator offers no preview, and callers receive null.
        return null;
    }

    /**
     * Generate results from column level statistics
     * @param profilingStoreClient ProfilingStore
     * @param columnLevelStats list of column level stats
     * @return AggregationResults
     * @throws ProfilingException ProfilingException
     */
    private AggregationResults generateTableLevelStatsFromColumnStats(ProfilingStoreClient profilingStoreClient,
                                                                      Map<String, List<Statistics>> columnLevelStats)
            throws ProfilingException {
        TabularStatsResults tableLevelOutlierStats = generateTableLevelOutlierStats(columnLevelStats);
        // Null is returned when no column yields a tabular outlier result, for example with an
        // empty map or only non-outlier statistics, so callers must handle a null result.
        if (tableLevelOutlierStats.getValues() == null || tableLevelOutlierStats.getValues().size() <= 0) {
            return null;
        }
        AggregationResults aggregationResults = new AggregationResultsImpl();
        aggregationResults.addResult(getName(), tableLevelOutlierStats);
        // The total comes from the store's indexed document count, not from any column result.
        aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());
        aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.outlier");
        return aggregationResults;
    }

    /**
     *
     * @param columnLevelStatsMap list of column level stats
     * @return TabularStatsResults
     */
    @SuppressWarnings("unchecked")
    private TabularStatsResults generateTableLevelOutlierStats(Map<String, List<Statistics>> columnLevelStatsMap) {
        // These are the category keys seen in any column, and they are later used to pad every row
        // to the same width.
        Set<String> availableOutlierCategoriesInAllColumns = new HashSet<>();
        // The map is keyed by the column-statistics map key, and the TreeMap keeps each column's
        // categories in sorted key order.
        Map<String, TreeMap<String,Object>> categoryWiseOutliersCountForColumn = new HashMap<>();
        for(Map.Entry<String, List<Statistics>> columnStats : columnLevelStatsMap.entrySet()){
            for (Statistics statistics: columnStats.getValue()) {
                ColumnStatisticsEntity columnStatisticsEntity = (ColumnStatisticsEntity) statistics;
                // Statistics from any aggregator type other than the four outlier types are
                // skipped.
                if (!columnStatisticsEntity.getAggregatorType().equals(AggregatorType.FrequencyOutlier.toString()) && !columnStatisticsEntity.getAggregatorType().equals(AggregatorType.NumericOutlier.toString())
                 && !columnStatisticsEntity.getAggregatorType().equals(AggregatorType.DataTypeOutlier.toString()) && !columnStatisticsEntity.getAggregatorType().equals(AggregatorType.SemanticTypeOutlier.toString())) {
                    continue;
                }
                AggregationResults aggregationResults = columnStatisticsEntity.getAggregationResults();
                // Every tabular result becomes a category named by its result key, and non-tabular
                // results are ignored. If the same key appears twice for a column, the later count
                // replaces the earlier one.
                for(Map.Entry<String, Object> aggregationResult : aggregationResults.getResults().entrySet()) {
                    if(aggregationResult.getValue() instanceof TabularStatsResults) {
                        TabularStatsResults tabularStatsResults = (TabularStatsResults) aggregationResult.getValue();
                        TreeMap<String, Object> outlierCategoryCount = categoryWiseOutliersCountForColumn.get(columnStats.getKey());
                        if(outlierCategoryCount == null) {
                            outlierCategoryCount = new TreeMap<>();
                        }
                        outlierCategoryCount.put(aggregationResult.getKey(), tabularStatsResults.getTotalOutlierCount());
                        // Putting the map back is what stores a newly created map; for an existing
                        // map it is a no-op.
                        categoryWiseOutliersCountForColumn.put(columnStats.getKey(), outlierCategoryCount);
                        availableOutlierCategoriesInAllColumns.add(aggregationResult.getKey());
                    }
                }
            }
        }
        // Padding example: column A has {freq=3} and B has {numeric=2}. After this loop, A has
        // {freq=3, numeric=0} and B has {freq=0, numeric=2}.
        for(Map.Entry<String, TreeMap<String, Object>> outlierCategoryCount : categoryWiseOutliersCountForColumn.entrySet()) {
            for(String gridLabel : availableOutlierCategoriesInAllColumns) {
                outlierCategoryCount.getValue().putIfAbsent(gridLabel,0);
            }
        }
        return generateTabularStats(categoryWiseOutliersCountForColumn);
    }

    /**
     * Generate tabularstatresults from column level stats
     * @param outlierCategoryWiseCountForColumn outlierCategoryWiseCountForColumn
     * @return TabularStatsResults
     */
    private TabularStatsResults generateTabularStats(Map<String, TreeMap<String, Object>> outlierCategoryWiseCountForColumn) {
        TabularStatsResults tabularStatsResults = new TabularStatsResults();
        List<Object[]> outlierValuesCountOfEachColumn = new ArrayList<>();
        // Labels are taken from the first row only, which works because padding gives every row
        // the same sorted key set.
        boolean gridLabelsGenerated = false;
        List<String> orderedGridLabels = new ArrayList<>();
        // The first label is for the column key, which each row places before its counts.
        orderedGridLabels.add("pb.metadata.profiling.server.stats.column");
        // HashMap iteration means the order of rows is unspecified.
        for (Map.Entry<String, TreeMap<String, Object>> outlierValuesInColumn : outlierCategoryWiseCountForColumn.entrySet()) {
            List<Object> outliers = new ArrayList<>();
            outliers.add(outlierValuesInColumn.getKey());
            for(Map.Entry<String, Object> outliersCount : outlierValuesInColumn.getValue().entrySet()) {
                outliers.add(outliersCount.getValue());
                if(!gridLabelsGenerated){
                    orderedGridLabels.add(outliersCount.getKey());
                }
            }
            gridLabelsGenerated = true;
            outlierValuesCountOfEachColumn.add(outliers.toArray(new Object[outliers.size()]));
        }
        tabularStatsResults.setGridLabels(orderedGridLabels.toArray(new String[orderedGridLabels.size()]));
        tabularStatsResults.setValues(outlierValuesCountOfEachColumn);
        return tabularStatsResults;
    }

    @Override
    public String getName() {
        // This name also keys the outlier grid in the returned results.
        return "pb.metadata.profiling.server.stats.rowleveloutlieranalysis";
    }
}
