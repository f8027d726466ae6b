/*
 * Checks shared helpers in isolation: how preview page bounds are defaulted and capped, how column
 * and rule output types map to profiling store types, how the occurrence comparator orders outlier
 * values, that an unknown aggregator name is refused, and that aggregation results keep their
 * values and numeric types through a JSON round trip.
 */
package com.pb.spectrum.profiling.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.AggregatorFactory;
import com.pb.spectrum.profiling.core.aggregator.column.OccurrenceWiseComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CommonLayerTest {

	/**
	 * Runs checkAndUpdateFromAndToValue on the raw bounds, so the tests read the corrected from
	 * and to.
	 */
	private static PreviewRequest page(int from, int to) {
		PreviewRequest request = new PreviewRequest();
		request.setFrom(from);
		request.setTo(to);
		ProfilingUtil.checkAndUpdateFromAndToValue(request);
		return request;
	}

	@Test
	void previewPagesAreDefaultedAndBounded() {
		// Expected: a to of 0 gives a page of 100; a negative from becomes 0; a to below from
		// becomes from plus 100 (50 gives 150); a to past 10000 is cut to 10000.
		assertEquals(100, page(0, 0).getTo());
		assertEquals(0, page(-5, 10).getFrom());
		assertEquals(150, page(50, 10).getTo());
		assertEquals(10000, page(9990, 20000).getTo());
	}

	@Test
	void columnAndRuleOutputTypesMapToProfilingTypes() {
		Map<String, String> expected = Map.of("String", "string", "int", "integer", "integer", "integer", "long", "long", "float", "float",
				"double", "double", "bigdecimal", "double", "date", "date", "datetime", "date", "boolean", "boolean");
		// Both double and bigdecimal are expected to map to double, and both date and datetime to
		// date.
		expected.forEach((columnType, profilingType) -> assertEquals(profilingType, ESDataType.getESType(columnType)));
		assertEquals("integer", ESDataType.getESType(ProfilingRuleOutputFieldType.INTEGER));
		// A null column type falls back to string.
		assertEquals("string", ESDataType.getESType((String) null));
	}

	@Test
	void outlierValuesAreOrderedByOccurrenceAndEqualCountsAllStay() {
		Map<Object, Integer> valueCount = Map.of(5, 1, 7, 1, 9, 2);
		TreeMap<Object, Integer> sorted = new TreeMap<>(new OccurrenceWiseComparator(valueCount));
		sorted.putAll(valueCount);
		// 9 occurs twice, so it comes first; 5 and 7 tie on count and are ordered by value, and
		// both stay, which a comparator returning 0 on ties would not allow in a TreeMap.
		assertEquals(Arrays.asList(9, 5, 7), new ArrayList<>(sorted.keySet()));
		// identifiers past the precision of a double
		Map<Object, Integer> idCount = Map.of(9007199254740993L, 1, 9007199254740992L, 1);
		TreeMap<Object, Integer> sortedIds = new TreeMap<>(new OccurrenceWiseComparator(idCount));
		sortedIds.putAll(idCount);
		// Compared as doubles these two would be equal and the TreeMap would keep only one; the
		// test expects both, smaller first.
		assertEquals(Arrays.asList(9007199254740992L, 9007199254740993L), new ArrayList<>(sortedIds.keySet()));
	}

	@Test
	void anUnknownAggregatorTypeIsRefused() {
		assertThrows(ProfilingException.class, () -> AggregatorFactory.createAggregator("Median"));
	}

	@Test
	void aggregationResultsSurviveAJsonRoundTrip() throws Exception {
		AggregationResultsImpl results = new AggregationResultsImpl();
		TabularStatsResults grid = new TabularStatsResults();
		grid.setGridLabels(new String[]{"value", "count"});
		grid.setValues(Collections.singletonList(new Object[]{"Rome", 8}));
		grid.addHeader("range", "1 to 7");
		grid.setTotalOutlierCount(8);
		results.addResult("grid", grid);
		results.addResult("Complete", 18L);
		results.addResult("avg", 71.5);
		results.addOption("HistogramInterval", 19L);
		results.setDescription("description");
		results.setTotalRecordCount(20);
		results.setType("java.util.Date");

		ObjectMapper mapper = new ObjectMapper();
		AggregationResultsImpl read = mapper.readValue(mapper.writeValueAsString(results), AggregationResultsImpl.class);
		// assertEquals with 18L and 19L passes only if the values come back as Long, where Jackson
		// reads untyped JSON numbers this small as Integer.
		assertEquals(18L, read.getResult("Complete"));
		assertEquals(71.5, read.getResult("avg"));
		assertEquals(19L, read.getOptions("HistogramInterval"));
		assertEquals("description", read.getDescription());
		assertEquals(20, read.getTotalRecordCount());
		assertEquals("java.util.Date", read.getType());
		// The cast works only if the grid comes back as a TabularStatsResults rather than a
		// generic map.
		TabularStatsResults readGrid = (TabularStatsResults) read.getResult("grid");
		assertArrayEquals(new String[]{"value", "count"}, readGrid.getGridLabels());
		assertArrayEquals(new Object[]{"Rome", 8}, readGrid.getValues().get(0));
		assertEquals("1 to 7", readGrid.getHeaders().get("range"));
		assertEquals(8, readGrid.getTotalOutlierCount());
	}
}
