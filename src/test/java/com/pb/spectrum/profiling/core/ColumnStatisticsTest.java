/*
 * Profiles a 20-row store once before all tests and checks the statistics produced for its
 * integer, date and string columns, then checks that previews built from those statistics' values
 * and options return exactly the rows behind each value. Later tests build their own stores,
 * closed by try-with-resources, for locale handling, multi-valued frequency outliers and counts
 * past 10000 hits. The shared store and the three statistic maps are static, and the tests only
 * read them.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.column.DateHistogramAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.FrequencyOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.NumericOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.column.numeric.UniqueAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.example.ProfileCsv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.pb.spectrum.profiling.core.StoreFixture.doc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Internal column statistics and previews, on 20 rows: amount 10 (rows 1-6), 20 (7-12), 30 (13-18), 1000 (19),
 * missing (20); price 1.5 times amount; joined 2024-01-01 to 2024-01-19, missing (20); city Rome (1-8), City9 to City18,
 * empty (19), missing (20).
 */
class ColumnStatisticsTest {

	/**
	 * One column-category rule with no options, given to every store fixture here.
	 */
	private static final Map<String, DeployedRulesMetadata> INTERNAL_RULE = Collections.singletonMap("Internal Rule",
			new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.InternalRule.class, Collections.emptyMap()));

	/**
	 * Shared by all tests and closed in deleteStore.
	 */
	private static StoreFixture store;
	private static Map<String, ColumnStatisticsEntity> amount;
	private static Map<String, ColumnStatisticsEntity> joined;
	private static Map<String, ColumnStatisticsEntity> city;

	@BeforeAll
	static void profile() throws Exception {
		store = new StoreFixture(Arrays.asList(new Field("amount", "integer"), new Field("price", "double"), new Field("joined", "date"),
				new Field("city", "string")), INTERNAL_RULE, null);
		for (int row = 1; row <= 20; row++) {
			// (row - 1) / 6 is integer division, so rows 1-6 give 10, 7-12 give 20 and 13-18 give
			// 30 (row 13: 12 / 6 = 2, value 30); row 19 is the 1000 outlier and row 20 is null.
			Integer value = row <= 18 ? Integer.valueOf(10 * ((row - 1) / 6 + 1)) : row == 19 ? Integer.valueOf(1000) : null;
			String cityName = row <= 8 ? "Rome" : row <= 18 ? "City" + row : row == 19 ? "" : null;
			// Each column is null in row 20; joined takes the row number as its day, and
			// _profile_row_id identifies the row in previews.
			store.index(doc("amount", value, "price", value == null ? null : value * 1.5,
					"joined", row < 20 ? String.format("2024-01-%02d", row) : null, "city", cityName, "_profile_row_id", String.valueOf(row)));
		}
		// Each column's statistics are keyed by statistic type, as results() looks them up.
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
		// Sum 60 + 120 + 180 + 1000 = 1360 over 19 values; the squares sum to 1008400, so the
		// population variance is 1008400 / 19 - (1360 / 19)^2 = 47950.14 and its root is 218.98.
		assertEquals(1360.0 / 19, (double) results(amount, "Avg").getResult("pb.metadata.profiling.server.stats.avg"), 1e-9);
		assertEquals(218.97520066, (double) results(amount, "Stddev").getResult("pb.metadata.profiling.server.stats.stdev"), 1e-6);
		assertEquals(47950.13850415, (double) results(amount, "Variance").getResult("pb.metadata.profiling.server.stats.variance"), 1e-6);
		// interval (1000 - 10) / 50 = 19
		AggregationResults histogram = results(amount, "Histogram");
		// Buckets start at multiples of 19: 10 falls in 0, 20 and 30 in 19 to 38, and 1000 in 988
		// (52 times 19).
		assertEquals(6L, histogram.getResult("0.0"));
		assertEquals(12L, histogram.getResult("19.0"));
		assertEquals(1L, histogram.getResult("988.0"));
		// The 10th of the 19 sorted values is 20.
		assertEquals(20.0, (double) results(amount, "Percentile").getResult("50.0"), 1e-9);
		// The null counts as a distinct value: 10, 20, 30, 1000 and null make 5, and only 1000 and
		// null occur once.
		assertEquals(Map.of("Distinct", 5L, "Unique", 2L, "NonUnique", 18L), results(amount, "Unique").getResults());
		// Frequency leaves out the null.
		assertEquals(Map.of("10", 6L, "20", 6L, "30", 6L, "1000", 1L), results(amount, "Frequency").getResults());
		// mean 71.58, standard deviation 218.98: 3 sigma spans -585 to 728
		TabularStatsResults outliers = (TabularStatsResults) results(amount, "NumericOutlier")
				.getResult("pb.metadata.profiling.server.stats.outliernumeric");
		assertArrayEquals(new Object[]{1000, 1}, outliers.getValues().get(0));
		assertEquals(1, outliers.getValues().size());
		// The bounds are 71.58 minus and plus 3 times 218.98, -585.35 and 728.51, shown with the
		// fraction dropped.
		assertEquals("-585 to 728", outliers.getHeaders().get("pb.metadata.profiling.server.stats.outliervalidrange"));
	}

	@Test
	void dateColumn() {
		assertEquals(Map.of("Null", 1L, "Complete", 19L), results(joined, "Completeness").getResults());
		// Dates come back as epoch milliseconds; the maximum is 18 days of 86400000 ms after the
		// minimum.
		assertEquals(1704067200000.0, results(joined, "Min").getResult("pb.metadata.profiling.server.stats.min"));
		assertEquals(1704067200000.0 + 18 * 86400000.0, results(joined, "Max").getResult("pb.metadata.profiling.server.stats.max"));
		AggregationResults histogram = results(joined, "DateHistogram");
		assertEquals("java.util.Date", histogram.getType());
		// The row without a date falls in no bucket, so the buckets total 19.
		assertEquals(19L, histogram.getResults().values().stream().mapToLong(count -> (Long) count).sum());
	}

	@Test
	void stringColumn() {
		assertEquals(Map.of("Null", 1L, "Empty String", 1L, "Complete", 18L), results(city, "Completeness").getResults());
		// the missing value and the empty string count as distinct values; each occurs once
		assertEquals(Map.of("Distinct", 13L, "Unique", 12L, "NonUnique", 8L), results(city, "Unique").getResults());
		assertEquals(8L, results(city, "Frequency").getResult("Rome"));
		// Rome and the ten City values; the empty string and the null are not listed.
		assertEquals(11, results(city, "Frequency").getResults().size());
		// counts 8 and eleven 1s: mean 1.58, standard deviation 1.93, valid counts up to 7
		TabularStatsResults outliers = (TabularStatsResults) results(city, "FrequencyOutlier")
				.getResult("pb.metadata.profiling.server.stats.outlierfrequency");
		assertEquals(1, outliers.getValues().size());
		assertArrayEquals(new Object[]{"Rome", 8L}, outliers.getValues().get(0));
		// The lower end reads 1 even though the mean minus three deviations is negative; only Rome
		// lies outside.
		assertEquals("1 to 7", outliers.getHeaders().get("pb.metadata.profiling.server.stats.outliervalidrange"));
	}

	/**
	 * Runs a preview over the shared store and returns the named field of each record, sorted by
	 * string form so the order is fixed; a null sorts as the text null, after the digits.
	 */
	private static List<Object> preview(String aggregatorType, String field, String value, String valueType, Map<String, Object> options,
			int from, int to) throws Exception {
		PreviewRequest request = new PreviewRequest();
		request.setAggregatorType(aggregatorType);
		request.setFieldName(field);
		request.setValue(value);
		request.setValueType(valueType);
		request.setStatisticsOptions(options);
		request.setRequiredFields(Arrays.asList("amount", "city", "price"));
		request.setIndexConfiguration(new PreviewRequest.IndexConfiguration(store.client.getIndexName()));
		request.setFrom(from);
		request.setTo(to);
		PreviewResults results = new ColumnResultsGenerator().getPreview(store.client, request);
		return results.getResults().stream().map(record -> record.get(field)).sorted((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)))
				.collect(Collectors.toList());
	}

	@Test
	void previewsShowTheRecordsBehindAValue() throws Exception {
		// A to of 0 is defaulted to a page of 100, so these return every matching row.
		assertEquals(Collections.singletonList(null), preview("Completeness", "city", "Null", "", new HashMap<>(), 0, 0));
		assertEquals(Collections.singletonList(""), preview("Completeness", "city", "Empty String", "", new HashMap<>(), 0, 0));
		assertEquals(18, preview("Completeness", "city", "Complete", "", new HashMap<>(), 0, 0).size());
		assertEquals(5, preview("Completeness", "city", "Complete", "", new HashMap<>(), 0, 5).size());
		// 1000 and the missing value occur once each
		assertEquals(Arrays.asList(1000, null), preview("Unique", "amount", "Unique", "", new HashMap<>(), 0, 0));
		// the second page of 6 non-unique records: 10 occurs 6 times, then 20
		assertEquals(Collections.nCopies(6, 20), preview("Unique", "amount", "NonUnique", "", new HashMap<>(), 6, 12));
		assertEquals(Collections.nCopies(8, "Rome"), preview("Frequency", "city", "Rome", "", new HashMap<>(), 0, 0));
		// From 2 to 5 is three records.
		assertEquals(Collections.nCopies(3, "Rome"), preview("Frequency", "city", "Rome", "", new HashMap<>(), 2, 5));
		// The histogram's own options carry its interval, so the preview selects the same 19 to 38
		// bucket.
		List<Object> bucket = preview("Histogram", "amount", "19.0", "", results(amount, "Histogram").getOptions(), 0, 0);
		assertEquals(12, bucket.size());
		assertEquals(Arrays.asList(20, 30), bucket.stream().distinct().collect(Collectors.toList()));
		List<Object> validRange = preview("NumericOutlier", "amount", "-585 to 728", "pb.metadata.profiling.server.stats.outliervalidrange",
				results(amount, "NumericOutlier").getOptions(), 0, 100);
		// The valid-range preview returns the 18 rows inside -585 to 728; 1000 and the null row
		// are left out.
		assertEquals(18, validRange.size());
		assertEquals(Arrays.asList(10, 20, 30), validRange.stream().distinct().collect(Collectors.toList()));
		// one day from 2024-01-01, the interval given as text as a rule's option is
		assertEquals(1, preview("DateHistogram", "joined", "1704067200000", "",
				new HashMap<>(Map.of(DateHistogramAggregator.DATE_HISTOGRAM_INTERVAL, "86400000")), 0, 0).size());

		// With no required fields, row 20 comes back with only the fields it holds; all its
		// columns are null, so only the row id is left.
		PreviewRequest everyField = new PreviewRequest();
		everyField.setAggregatorType("Completeness");
		everyField.setFieldName("city");
		everyField.setValue("Null");
		everyField.setRequiredFields(null);
		everyField.setIndexConfiguration(new PreviewRequest.IndexConfiguration(store.client.getIndexName()));
		assertEquals(Map.of("_profile_row_id", "20"), new ColumnResultsGenerator().getPreview(store.client, everyField).getResults().get(0));
	}

	@Test
	void dateHistogramRunsAgainOnItsConfiguration() throws Exception {
		// Both runs use one configuration object; equal results show that a run leaves nothing in
		// it that changes the next.
		AggregatorConfiguration configuration = store.configuration(store.schema.getProfilingStoreFieldMetadata().get("joined").getEsFieldSchema());
		DateHistogramAggregator dateHistogram = new DateHistogramAggregator();
		assertEquals(dateHistogram.getResults(configuration).getResults(), dateHistogram.getResults(configuration).getResults());
	}

	@Test
	void validRangeOfADecimalColumnReadsBackInAnyLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// Under the German locale a decimal prints with a comma, and the range header produced
		// here must parse back in the preview.
		Locale.setDefault(Locale.GERMANY);
		try {
			AggregationResults outliers = results(StoreFixture.byType(store.columnStats("price")), "NumericOutlier");
			String validRange = (String) ((TabularStatsResults) outliers.getResult("pb.metadata.profiling.server.stats.outliernumeric")).getHeaders()
					.get("pb.metadata.profiling.server.stats.outliervalidrange");
			// Prices are 15, 30, 45 and 1500, so the mean and bounds are decimals; the 18 rows of
			// 15, 30 and 45 must be found.
			assertEquals(18, preview("NumericOutlier", "price", validRange, "pb.metadata.profiling.server.stats.outliervalidrange",
					outliers.getOptions(), 0, 100).size());
		} finally {
			// The default locale is JVM-wide, so it is restored even when the assertion fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	void multiValuedFrequencyOutliersTakeTheQuartilesOfEveryValue() throws Exception {
		// 20 values occurring 40, 6, 5 (8 values) and 1 (10 values) times: quartiles 1 and 5, valid counts up to 11
		int[] counts = {40, 6, 5, 5, 5, 5, 5, 5, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		try (StoreFixture tags = new StoreFixture(Collections.singletonList(new Field("tag", "string")), INTERNAL_RULE, null)) {
			List<Map<String, Object>> documents = new ArrayList<>();
			for (int value = 0; value < counts.length; value++) {
				// Each value t0 to t19 is indexed as many times as its entry in counts.
				documents.addAll(Collections.nCopies(counts[value], doc("tag", "t" + value)));
			}
			tags.indexAll(documents);
			TabularStatsResults outliers = (TabularStatsResults) new FrequencyOutlierAggregator()
					.getResults(tags.configuration(tags.schema.getProfilingStoreFieldMetadata().get("tag").getEsFieldSchema(), "MultiValued", "true"))
					.getResult("pb.metadata.profiling.server.stats.outlierfrequency");
			// 11 is 5 + 1.5 × (5 − 1), so only t0, with 40 occurrences, lies outside.
			assertEquals(1, outliers.getValues().size());
			assertArrayEquals(new Object[]{"t0", 40L}, outliers.getValues().get(0));
		}
	}

	@Test
	void countsReachPastOnePageOfHitsAndOnePartitionOfTerms() throws Exception {
		// 21000 rows: n is 100 in 10100 of them, else 0; id takes 10000 values
		try (StoreFixture large = new StoreFixture(Arrays.asList(new Field("n", "integer"), new Field("id", "integer")), INTERNAL_RULE, null)) {
			List<Map<String, Object>> documents = new ArrayList<>();
			for (int row = 0; row < 21000; row++) {
				// row % 10000 gives ids 0 to 999 three times each and the rest twice, so no id is
				// unique.
				documents.add(doc("n", row < 10100 ? 100 : 0, "id", row % 10000));
			}
			large.indexAll(documents);
			Map<String, FieldRuntimeMetadata> fields = large.schema.getProfilingStoreFieldMetadata();
			// mean 48.1 and standard deviation 50: with a threshold of 1 every 100 is an outlier
			TabularStatsResults outliers = (TabularStatsResults) new NumericOutlierAggregator()
					.getResults(large.configuration(fields.get("n").getEsFieldSchema(), "OutlierThreshold", "1"))
					.getResult("pb.metadata.profiling.server.stats.outliernumeric");
			// 10100 is more than 10000, so the count cannot come from a single page of 10000 hits.
			assertEquals(10100, outliers.getTotalOutlierCount());
			assertEquals(Map.of("Distinct", 10000L, "Unique", 0L, "NonUnique", 21000L),
					new UniqueAggregator().getResults(large.configuration(fields.get("id").getEsFieldSchema())).getResults());
		}
	}
}
