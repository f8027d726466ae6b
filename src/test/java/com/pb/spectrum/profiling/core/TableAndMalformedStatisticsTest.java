/*
 * Checks table-level profiling end to end against a StoreFixture store. Six rows are indexed with
 * per-row missing counts and per-column rule outputs, and column statistics are gathered for each
 * column. TableResultsGenerator then turns them into six table aggregations, whose results are
 * asserted along with a preview of the incomplete rows. A second test drives
 * FrequencyBreakDownAggregator directly to show how the field count sets its ranges. A third
 * writes malformed records through MalformedRecordsWorker and counts them by reason with
 * MalformedStatisticsGenerator.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.table.FrequencyBreakDownAggregator;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.example.ProfileCsv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static com.pb.spectrum.profiling.core.StoreFixture.doc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Table statistics from the column statistics of name, city and age, and malformed records.
 */
class TableAndMalformedStatisticsTest {

	/**
	 * Keys each statistic by its aggregator type. Every element is cast to TableStatisticsEntity,
	 * so any other kind of Statistics in the list fails with ClassCastException. If a type
	 * repeats, only its last results are kept.
	 */
	private static Map<String, AggregationResults> byAggregatorType(List<Statistics> stats) {
		Map<String, AggregationResults> byType = new HashMap<>();
		stats.forEach(stat -> byType.put(((TableStatisticsEntity) stat).getAggregatorType(), ((TableStatisticsEntity) stat).getAggregationResults()));
		return byType;
	}

	@Test
	@SuppressWarnings("unchecked")
	void tableStatistics() throws Exception {
		// Three column rules are deployed: the internal rule with no typed output fields, a data
		// type rule whose field holds integers, and a key rule whose field holds strings.
		Map<String, DeployedRulesMetadata> rules = new HashMap<>();
		rules.put(ProfileCsv.INTERNAL_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.InternalRule.class, new HashMap<>()));
		rules.put(ProfileCsv.DATA_TYPE_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.DataTypeRule.class,
				Map.of(ProfileCsv.DATA_TYPE_FIELD, ProfilingRuleOutputFieldType.INTEGER)));
		rules.put(ProfileCsv.KEY_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.KeyRule.class,
				Map.of(ProfileCsv.KEY_FIELD, ProfilingRuleOutputFieldType.STRING)));
		List<String> columns = Arrays.asList("name", "city", "age");
		// Missing counts are 0 for four rows and 1 for Bob (no age) and Dan (empty city), which
		// gives the 4 and 2 expected below. The city data type index is 1 only for 12345, and
		// Dan's empty city has none.
		Object[][] rows = {
				// name, city, age, missing or empty values, data type index of city
				{"Ann", "Rome", 30, 0, 0},
				{"ann", "ROME", 31, 0, 0},
				{"Bob", "Oslo", null, 1, 0},
				{"Cid", "Oslo", 40, 0, 0},
				{"Dan", "", 50, 1, null},
				{"Eve", "12345", 60, 0, 1}};
		try (StoreFixture store = new StoreFixture(Arrays.asList(new Field("name", "string"), new Field("city", "string"),
				new Field("age", "integer")), rules, new HashMap<>())) {
			for (Object[] row : rows) {
				// Fields are passed as name, value pairs. Every name gets data type index 0, and
				// age gets 1 only when the row has an age, so Bob's null age carries no index.
				store.index(doc("name", row[0], "city", row[1], "age", row[2], store.rowLevelField(), row[3],
						store.ruleField("name", ProfileCsv.DATA_TYPE_RULE, ProfileCsv.DATA_TYPE_FIELD), 0,
						store.ruleField("city", ProfileCsv.DATA_TYPE_RULE, ProfileCsv.DATA_TYPE_FIELD), row[4],
						store.ruleField("age", ProfileCsv.DATA_TYPE_RULE, ProfileCsv.DATA_TYPE_FIELD), row[2] == null ? null : 1));
			}
			// Column statistics are computed first because the table metadata below is built from
			// this map. The LinkedHashMap keeps the columns in the order name, city, age.
			Map<String, List<Statistics>> columnStats = new LinkedHashMap<>();
			for (String column : columns) {
				columnStats.put(column, store.columnStats(column));
			}
			TableRuntimeMetadata table = new TableRuntimeMetadata();
			table.setRunID(store.settings.getProfileTableRunID());
			table.setColumnStatisticsList(columnStats);
			TableAggregatorMetadata aggregators = new TableAggregatorMetadata();
			aggregators.setEsFieldSchema(store.schema.getTableLevelProfilingStoreFields().get("TableLevelNullField"));
			// Six aggregators are requested, one for each result read in the assertions below.
			for (ExtendedAggregatorType type : Arrays.asList(ExtendedAggregatorType.FrequencyBreakDown, ExtendedAggregatorType.RowLevelCompleteness,
					ExtendedAggregatorType.RowLevelNullCountFrequency, ExtendedAggregatorType.TableLevelOutlier,
					ExtendedAggregatorType.TableLevelKeyStatisticsAggregator, ExtendedAggregatorType.TableLevelDuplicateRecords)) {
				aggregators.addAggregatorTypeList(type.getValue());
			}
			table.setTableAggregatorMetadata(aggregators);

			Map<String, AggregationResults> stats = byAggregatorType(new TableResultsGenerator().getStats(store.client, table));

			// 3 columns: 0 missing is Perfect, 1 Good, 2 and more Worst
			assertEquals(Map.of("Perfect", 4L, "Good", 2L, "Worst", 0L), stats.get("FrequencyBreakDown").getResults());
			assertEquals(Map.of("Complete Rows", 4L, "Incomplete Rows", 2L), stats.get("RowLevelCompleteness").getResults());
			// Keys are the missing count as text: four rows have 0, and Bob and Dan have 1. No row
			// misses two fields, so there is no "2" entry.
			assertEquals(Map.of("0", 4L, "1", 2L), stats.get("RowLevelNullCountFrequency").getResults());
			TabularStatsResults outliers = (TabularStatsResults) stats.get("TableLevelOutlier")
					.getResult("pb.metadata.profiling.server.stats.rowleveloutlieranalysis");
			assertArrayEquals(new String[]{"pb.metadata.profiling.server.stats.column", "pb.metadata.profiling.server.stats.outlierdatatype"},
					outliers.getGridLabels());
			// Only city shows a data type outlier: the 12345 row alone carries index 1 among rows
			// of 0 or none. Name and age each hold a single index value.
			assertArrayEquals(new Object[]{"city", 1L}, outliers.getValues().get(0));
			assertEquals(1, outliers.getValues().size());
			TabularStatsResults keys = (TabularStatsResults) stats.get("TableLevelKeyStatisticsAggregator")
					.getResult("pb.metadata.profiling.server.stats.tablelevelkeyanalysis");
			assertEquals(1, keys.getValues().size());
			// name is the only column with a value in all six rows and no repeat as written, since
			// Ann and ann differ in case. City repeats Oslo and age has a null.
			assertArrayEquals(new Object[]{"name", "100.00", "100.00"}, keys.getValues().get(0));
			// name and city are string columns, complete and distinct enough: Ann Rome and ann ROME match
			AggregationResults duplicates = stats.get("TableLevelDuplicateRecords");
			assertEquals(Map.of("name", "NONE", "city", "NONE"), duplicates.getOptions("selectedFields"));
			assertEquals(1, duplicates.getResults().size());
			// The group key joins the trimmed, lower-cased values in sorted column order, city
			// before name, as the stub DuplicateRecordExtractor builds it. Ann Rome and ann ROME
			// both give rome|ann, while every other row has a key of its own and is dropped as a
			// group of one.
			List<Map<String, String>> group = (List<Map<String, String>>) duplicates.getResult("rome|ann");
			assertEquals(Arrays.asList("Ann", "ann"), Arrays.asList(group.get(0).get("name"), group.get(1).get("name")));

			// Asks for the rows whose row-level field falls under Incomplete Rows, with the three
			// columns returned for each.
			PreviewRequest incompleteRows = new PreviewRequest();
			incompleteRows.setAggregatorType("RowLevelCompleteness");
			incompleteRows.setFieldName(store.rowLevelField());
			incompleteRows.setValue("Incomplete Rows");
			incompleteRows.setRequiredFields(columns);
			List<Object> names = new ArrayList<>();
			new TableResultsGenerator().getPreview(store.client, incompleteRows).getResults().forEach(record -> names.add(record.get("name")));
			// Sorting by natural order makes the check independent of the order in which the
			// preview returns rows.
			names.sort(null);
			assertEquals(Arrays.asList("Bob", "Dan"), names);
		}
	}

	@Test
	void rowsMissingEveryFieldFallInTheWorstRange() throws Exception {
		try (StoreFixture store = new StoreFixture(Arrays.asList(new Field("name", "string")), new HashMap<>(), null)) {
			// Indexes one row for each missing count from 0 to 3, each holding only the row-level
			// field.
			for (int missing = 0; missing <= 3; missing++) {
				store.index(doc(store.rowLevelField(), missing));
			}
			ESFieldSchema rowLevelField = store.schema.getTableLevelProfilingStoreFields().get("TableLevelNullField");
			// With a field count of 3, 0 missing is Perfect, 1 is Good, and 2 and 3 fall in Worst,
			// giving 1, 1 and 2.
			assertEquals(Map.of("Perfect", 1L, "Good", 1L, "Worst", 2L), new FrequencyBreakDownAggregator()
					.getResults(store.configuration(rowLevelField, FrequencyBreakDownAggregator.PROP_FIELD_COUNT, 3)).getResults());
			// With a field count of 1 there is no Good range: 0 is Perfect and 1, which is every
			// field, is Worst. The rows with 2 and 3 missing exceed the field count and are not
			// counted at all.
			assertEquals(Map.of("Perfect", 1L, "Worst", 1L), new FrequencyBreakDownAggregator()
					.getResults(store.configuration(rowLevelField, FrequencyBreakDownAggregator.PROP_FIELD_COUNT, 1)).getResults());
		}
	}

	@Test
	void malformedRecordsAreIndexedByGroupAndCounted() throws Exception {
		// The same Group schema is used both when creating the index and when grouping the
		// statistics, so both refer to one field.
		ESFieldSchema group = new ESFieldSchema("Group", "string", false, true, null, null);
		// A random suffix gives each run its own index name.
		try (ProfilingStoreClient store = new ProfilingStoreClient("test-malformed-" + UUID.randomUUID())) {
			store.createIndex(Arrays.asList(new ESFieldSchema("Record", "string", false, true, null, null),
					new ESFieldSchema("Reason", "string", false, true, null, null), group));
			// Two field-count errors and two unclosed quotes. The reasons are free text, and the
			// expected results below show them grouped as 1, 1 and 2.
			InputPort records = new InputPort(Arrays.asList(
					new DataMap(Map.of("Record", "a,b", "Reason", "2 values, less than the 3 defined columns")),
					new DataMap(Map.of("Record", "a,b,c,d", "Reason", "4 values, greater than the 3 defined columns")),
					new DataMap(Map.of("Record", "\"a,b,c", "Reason", "Unclosed quote")),
					new DataMap(Map.of("Record", "\"d,e,f", "Reason", "Unclosed quote"))));
			try {
				// call returns 4, one for each record the port holds.
				assertEquals(4L, new MalformedRecordsWorker(records, store, new MalformedRecordsExceptionMarker()).call());

				List<Statistics> stats = new MalformedStatisticsGenerator(store, group, "run1").createStats();
				assertEquals(1, stats.size());
				// Both Unclosed quote reasons fall under one key, while each count reason maps to
				// a category worded apart from its text, so four records give three keys.
				assertEquals(Map.of("Records with lesser number of values than defined columns", 1L,
						"Records with more number of values than defined columns", 1L, "Unclosed quote", 2L),
						((TableStatisticsEntity) stats.get(0)).getAggregationResults().getResults());
			} finally {
				// Deleting in finally removes the index even when an assertion fails.
				store.deleteIndex();
			}
		}
	}
}
