package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.example.ProfileCsv;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.pb.spectrum.profiling.core.StoreFixture.doc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * J2 internal column statistics and J7 previews, on 20 rows: amount 10 (rows 1-6), 20 (7-12), 30 (13-18), 1000 (19),
 * missing (20); joined 2024-01-01 to 2024-01-19, missing (20); city Rome (1-8), City9 to City18, empty (19), missing (20).
 */
class ColumnStatisticsTest {

	private static StoreFixture store;
	private static Map<String, ColumnStatisticsEntity> amount;
	private static Map<String, ColumnStatisticsEntity> joined;
	private static Map<String, ColumnStatisticsEntity> city;

	@BeforeAll
	static void profile() throws Exception {
		store = new StoreFixture(Arrays.asList(new Field("amount", "integer"), new Field("joined", "date"), new Field("city", "string")),
				Collections.singletonMap("Internal Rule",
						new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.InternalRule.class, Collections.emptyMap())),
				null);
		for (int row = 1; row <= 20; row++) {
			Integer value = row <= 18 ? Integer.valueOf(10 * ((row - 1) / 6 + 1)) : row == 19 ? Integer.valueOf(1000) : null;
			String cityName = row <= 8 ? "Rome" : row <= 18 ? "City" + row : row == 19 ? "" : null;
			store.index(doc("amount", value, "joined", row < 20 ? String.format("2024-01-%02d", row) : null, "city", cityName,
					"_profile_row_id", String.valueOf(row)));
		}
		amount = StoreFixture.byType(store.columnStats("amount"));
		joined = StoreFixture.byType(store.columnStats("joined"));
		city = StoreFixture.byType(store.columnStats("city"));
	}

	@AfterAll
	static void deleteStore() throws Exception {
		store.close();
	}

	private static AggregationResults results(Map<String, ColumnStatisticsEntity> stats, String type) {
		return stats.get(type).getAggregationResults();
	}

	@Test
	void numericColumn() {
		assertEquals(Map.of("Null", 1L, "Complete", 19L), results(amount, "Completeness").getResults());
		assertEquals(1000.0, results(amount, "Max").getResult("pb.metadata.profiling.server.stats.max"));
		assertEquals(10.0, results(amount, "Min").getResult("pb.metadata.profiling.server.stats.min"));
		assertEquals(1360.0 / 19, (double) results(amount, "Avg").getResult("pb.metadata.profiling.server.stats.avg"), 1e-9);
		assertEquals(218.97520066, (double) results(amount, "Stddev").getResult("pb.metadata.profiling.server.stats.stdev"), 1e-6);
		assertEquals(47950.13850415, (double) results(amount, "Variance").getResult("pb.metadata.profiling.server.stats.variance"), 1e-6);
		// interval (1000 - 10) / 50 = 19
		AggregationResults histogram = results(amount, "Histogram");
		assertEquals(6L, histogram.getResult("0.0"));
		assertEquals(12L, histogram.getResult("19.0"));
		assertEquals(1L, histogram.getResult("988.0"));
		assertEquals(20.0, (double) results(amount, "Percentile").getResult("50.0"), 1e-9);
		assertEquals(Map.of("Distinct", 5L, "Unique", 2L, "NonUnique", 18L), results(amount, "Unique").getResults());
		assertEquals(Map.of("10", 6L, "20", 6L, "30", 6L, "1000", 1L), results(amount, "Frequency").getResults());
		// mean 71.58, standard deviation 218.98: 3 sigma spans -585 to 728
		TabularStatsResults outliers = (TabularStatsResults) results(amount, "NumericOutlier")
				.getResult("pb.metadata.profiling.server.stats.outliernumeric");
		assertArrayEquals(new Object[]{1000, 1}, outliers.getValues().get(0));
		assertEquals(1, outliers.getValues().size());
		assertEquals("-585 to 728", outliers.getHeaders().get("pb.metadata.profiling.server.stats.outliervalidrange"));
	}

	@Test
	void dateColumn() {
		assertEquals(Map.of("Null", 1L, "Complete", 19L), results(joined, "Completeness").getResults());
		assertEquals(1704067200000.0, results(joined, "Min").getResult("pb.metadata.profiling.server.stats.min"));
		assertEquals(1704067200000.0 + 18 * 86400000.0, results(joined, "Max").getResult("pb.metadata.profiling.server.stats.max"));
		AggregationResults histogram = results(joined, "DateHistogram");
		assertEquals("java.util.Date", histogram.getType());
		assertEquals(19L, histogram.getResults().values().stream().mapToLong(count -> (Long) count).sum());
	}

	@Test
	void stringColumn() {
		assertEquals(Map.of("Null", 1L, "Empty String", 1L, "Complete", 18L), results(city, "Completeness").getResults());
		// the missing value and the empty string count as distinct values; each occurs once
		assertEquals(Map.of("Distinct", 13L, "Unique", 12L, "NonUnique", 8L), results(city, "Unique").getResults());
		assertEquals(8L, results(city, "Frequency").getResult("Rome"));
		assertEquals(11, results(city, "Frequency").getResults().size());
		// counts 8 and eleven 1s: mean 1.58, standard deviation 1.93, valid counts up to 7
		TabularStatsResults outliers = (TabularStatsResults) results(city, "FrequencyOutlier")
				.getResult("pb.metadata.profiling.server.stats.outlierfrequency");
		assertEquals(1, outliers.getValues().size());
		assertArrayEquals(new Object[]{"Rome", 8L}, outliers.getValues().get(0));
		assertEquals("1 to 7", outliers.getHeaders().get("pb.metadata.profiling.server.stats.outliervalidrange"));
	}

	private static List<Object> preview(String aggregatorType, String field, String value, String valueType, Map<String, Object> options,
			int from, int to) throws Exception {
		PreviewRequest request = new PreviewRequest();
		request.setAggregatorType(aggregatorType);
		request.setFieldName(field);
		request.setValue(value);
		request.setValueType(valueType);
		request.setStatisticsOptions(options);
		request.setRequiredFields(Arrays.asList("amount", "city"));
		request.setIndexConfiguration(new PreviewRequest.IndexConfiguration(store.client.getIndexName()));
		request.setFrom(from);
		request.setTo(to);
		PreviewResults results = new ColumnResultsGenerator().getPreview(store.client, request);
		return results.getResults().stream().map(record -> record.get(field)).sorted((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)))
				.collect(Collectors.toList());
	}

	@Test
	void previewsShowTheRecordsBehindAValue() throws Exception {
		assertEquals(Collections.singletonList(null), preview("Completeness", "city", "Null", "", new HashMap<>(), 0, 0));
		assertEquals(Collections.singletonList(""), preview("Completeness", "city", "Empty String", "", new HashMap<>(), 0, 0));
		assertEquals(18, preview("Completeness", "city", "Complete", "", new HashMap<>(), 0, 0).size());
		// 1000 and the missing value occur once each
		assertEquals(Arrays.asList(1000, null), preview("Unique", "amount", "Unique", "", new HashMap<>(), 0, 0));
		assertEquals(Collections.nCopies(8, "Rome"), preview("Frequency", "city", "Rome", "", new HashMap<>(), 0, 0));
		assertEquals(Collections.nCopies(3, "Rome"), preview("Frequency", "city", "Rome", "", new HashMap<>(), 2, 5));
		List<Object> bucket = preview("Histogram", "amount", "19.0", "", results(amount, "Histogram").getOptions(), 0, 0);
		assertEquals(12, bucket.size());
		assertEquals(Arrays.asList(20, 30), bucket.stream().distinct().collect(Collectors.toList()));
		List<Object> validRange = preview("NumericOutlier", "amount", "-585 to 728", "pb.metadata.profiling.server.stats.outliervalidrange",
				results(amount, "NumericOutlier").getOptions(), 0, 100);
		assertEquals(18, validRange.size());
		assertEquals(Arrays.asList(10, 20, 30), validRange.stream().distinct().collect(Collectors.toList()));
	}
}
