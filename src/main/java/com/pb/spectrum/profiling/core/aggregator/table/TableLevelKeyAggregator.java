/*
 * Builds a table-level summary of candidate keys from column-level statistics. getResults takes
 * the column statistics map from the configuration and passes it to the generator. The generator
 * turns each single-key statistic flagged as a candidate key into a row of column name,
 * completeness and uniqueness. It also copies that column's raw results under the column name.
 * Rows are sorted by descending completeness plus uniqueness, and the grid is stored under
 * getName() next to the per-column results.
 */
package com.pb.spectrum.profiling.core.aggregator.table;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.column.SingleKeyAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * Added as a table level aggregator to generate table level statistics from column level statistics
 */
public class TableLevelKeyAggregator implements TableLevelAggregator{

    @Override
    public String getName() {
        // This name is also the key under which the tabular grid is stored in the results.
        return "pb.metadata.profiling.server.stats.tablelevelkeyanalysis";
    }

    /**
     * Table level single key aggregator uses Column level single key aggregation statistics to generate table
     * level summary of candidate keys
     * @param aggregatorConfiguration AggregatorConfig
     * @return AggregationResults
     * @throws ProfilingException ProfilingException
     */
    @SuppressWarnings("unchecked")
    @Override
    public AggregationResults getResults(AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        // The option must hold a map from key to a list of statistics, because entrySet is called
        // on it without a null check.
        Map<String, List<Statistics>> columnLevelStats =
                (Map<String, List<Statistics>>) aggregatorConfiguration.getOption(COLUMN_LEVEL_STATS);
        return generateTableLevelStatsFromColumnStats(columnLevelStats);
    }

    /**
     * Table level statistics from column level stats
     * @param columnLevelStats ColumnStats
     * @return AggregationResults
     */
    private AggregationResults generateTableLevelStatsFromColumnStats(Map<String, List<Statistics>> columnLevelStats) {

        AggregationResults tableAggregationResults = new AggregationResultsImpl();
        TabularStatsResults tabularStatsResults = new TabularStatsResults();
        tabularStatsResults.setGridLabels(addGridLabels());
        List<Object[]> metrics = new ArrayList<>();


        // Every statistic is cast to ColumnStatisticsEntity, so any other Statistics type in the
        // map raises ClassCastException.
        for(Map.Entry<String, List<Statistics>> columnStats : columnLevelStats.entrySet()){
            for (Statistics statistics: columnStats.getValue()) {
                ColumnStatisticsEntity columnStatisticsEntity = (ColumnStatisticsEntity)statistics;
                if(columnStatisticsEntity.getAggregatorType().equals(AggregatorType.SingleKey.toString())) {
                    AggregationResults columnAggregationResults = columnStatisticsEntity.getAggregationResults();
                    // The flag is read through toString and parseBoolean, so only text equal to
                    // "true" (any case) marks a key column, and anything else counts as false.
                    boolean isKeyColumn = Boolean.parseBoolean(columnAggregationResults.getResult(SingleKeyAggregator.IS_CANDIDATE_KEY).toString());
                    if(isKeyColumn) {
                        List<Object> rowValues = new ArrayList<>();
                        rowValues.add(columnStatisticsEntity.getColumnName());
                        // Percentages are stored as strings, and sortRows parses them back as
                        // doubles, so they must be numeric text.
                        rowValues.add(columnAggregationResults.getResult(SingleKeyAggregator.COMPLETENESS_PERCENTAGE).toString());
                        rowValues.add(columnAggregationResults.getResult(SingleKeyAggregator.UNIQUENESS_PERCENTAGE).toString());
                        metrics.add(rowValues.toArray());
                        // Each key column overwrites this value, so the total record count comes
                        // from the last key column visited.
                        tableAggregationResults.setTotalRecordCount(columnAggregationResults.getTotalRecordCount());
                        tableAggregationResults.addResult(columnStatisticsEntity.getColumnName(), columnAggregationResults.getResults());
                    }
                }
            }
        }
        // Sorting must happen before setValues so the grid holds the ordered rows.
        sortRows(metrics);
        tabularStatsResults.setValues(metrics);
        tableAggregationResults.addResult(getName(),tabularStatsResults);
        tableAggregationResults.setDescription("pb.metadata.profiling.server.stats.description.singlekeyanalysistabledescription");
        return tableAggregationResults;
    }

    /**
     * Sort rows according to completeness and uniqueness sum
     * @param metrics Metrics
     */
    private void sortRows(List<Object[]> metrics) {
        // This is descending order by completeness plus uniqueness: a row with 90 and 95 (sum 185)
        // comes before a row with 100 and 80 (sum 180).
        Collections.sort(metrics, (Object[] x1, Object[] x2) -> {
            Double row1 = Double.parseDouble(x1[1].toString()) + Double.parseDouble(x1[2].toString());
            Double row2 = Double.parseDouble(x2[1].toString()) + Double.parseDouble(x2[2].toString());
            return row2.compareTo(row1);
        });
    }

    /**
     * Add grid labels
     * @return String[]
     */
    private String[] addGridLabels() {
        // Label order must match the row layout built in the generator: name, completeness,
        // uniqueness.
        String[] gridLabels = new String[3];
        gridLabels[0] = "pb.metadata.profiling.server.stats.columnname";
        gridLabels[1] = "pb.metadata.profiling.server.stats.completeness";
        gridLabels[2] = "pb.metadata.profiling.server.stats.unique";
        return gridLabels;
    }
}
