/*
 * Persists column, virtual column and table statistics through their persistence managers into an
 * in-memory EntityManager, then reads them back by run, column and statistics id. Each entity
 * carries its results as JSON built by resultsJson. Each check writes the fetched results out
 * again and compares them with that JSON, so the round trip must keep values, a tabular result and
 * options alike. Lookups of an unknown statistics id or run are expected to throw
 * ProfilingException, and the column test also links a Suggestion to check containsSuggestions.
 */
package com.pb.spectrum.profiling.core.stats.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.productsdk.profiling.suggestion.metadata.Suggestion;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistentManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsPersistenceManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsPersistenceManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Column, virtual column and table statistics persisted and fetched back.
 */
class StatisticsPersistenceTest {

	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * JUnit creates a new test instance per test method by default, so each test starts with an
	 * empty store.
	 */
	private final EntityManager entityManager = new EntityManager();

	/**
	 * Builds results holding one plain value, one grid row, one option and a total of count + 1.
	 * For count 4, the JSON has Complete 4 and a total of 5.
	 */
	private String resultsJson(long count) throws Exception {
		AggregationResultsImpl results = new AggregationResultsImpl();
		results.addResult("Complete", count);
		TabularStatsResults grid = new TabularStatsResults();
		grid.setValues(Collections.singletonList(new Object[]{"Rome", 8L}));
		results.addResult("grid", grid);
		results.addOption("HistogramInterval", 19L);
		results.setTotalRecordCount(count + 1);
		return mapper.writeValueAsString(results);
	}

	/**
	 * The Complete count is the column name's length, so city stores 4 and age stores 3.
	 */
	private ColumnStatisticsEntity column(String runId, String column, String statsId) throws Exception {
		ColumnStatisticsEntity entity = new ColumnStatisticsEntity();
		entity.setProfileTableRunId(runId);
		entity.setColumnName(column);
		entity.setStatisticsID(statsId);
		entity.setStatisticsAsJSON(resultsJson(column.length()));
		return entity;
	}

	@Test
	void columnStatistics() throws Exception {
		ColumnStatisticsPersistentManagerImpl manager = new ColumnStatisticsPersistentManagerImpl();
		RelationshipManager relationshipManager = new RelationshipManager();
		manager.setEntityManager(entityManager);
		manager.setRelationshipManager(relationshipManager);
		// The setters come before initialize, and initialize comes before the first persist, the
		// order used in all three tests.
		manager.initialize();
		ColumnStatisticsEntity city = column("run1", "city", "completeness");
		manager.persistStatistics(city);
		manager.persistStatistics(column("run1", "age", "completeness"));
		// A second run for city checks that fetches are limited to the run asked for: run1 yields
		// city and age only.
		manager.persistStatistics(column("run2", "city", "completeness"));

		assertEquals(2, manager.fetchStatistics("run1").size());
		List<ColumnStatisticsEntity> cityStats = manager.fetchStatistics("run1", "city");
		assertEquals(1, cityStats.size());
		// Fetched by run, column and statistics id, the results written back to JSON must equal
		// what was stored, including the 4 taken from city's length.
		ColumnStatisticsEntity fetched = manager.fetchStatistics("run1", "city", "completeness");
		assertEquals(city.getStatisticsAsJSON(), mapper.writeValueAsString(fetched.getAggregationResults()));
		assertEquals(4L, fetched.getAggregationResults().getResult("Complete"));
		assertTrue(fetched.getAggregationResults().getResult("grid") instanceof TabularStatsResults);
		// An id with nothing stored throws ProfilingException rather than returning null.
		assertThrows(ProfilingException.class, () -> manager.fetchStatistics("run1", "city", "unique"));

		// The suggestion is linked to the entity that was persisted but looked up through the
		// fetched copy. containsSuggestions therefore has to match the two by identity rather than
		// by object.
		relationshipManager.createRelationship(city, "SUGGESTION", new Suggestion());
		assertTrue(manager.containsSuggestions(fetched));
		// age has no relationship, so it reports no suggestions.
		assertFalse(manager.containsSuggestions(manager.fetchStatistics("run1", "age").get(0)));
	}

	@Test
	void virtualColumnStatistics() throws Exception {
		VirtualColumnStatisticsPersistenceManagerImpl manager = new VirtualColumnStatisticsPersistenceManagerImpl();
		manager.setEntityManager(entityManager);
		manager.initialize();
		VirtualColumnStatisticsEntity fullName = new VirtualColumnStatisticsEntity();
		fullName.setProfileTableRunId("run1");
		fullName.setVirtualColumnName("FullName");
		fullName.setStatisticsID("namekey");
		fullName.setStatisticsAsJSON(resultsJson(3));
		// Input fields are stored as a JSON list and come back from getInputFields as the list
		// first, last.
		fullName.setInputFieldsAsJson(mapper.writeValueAsString(Arrays.asList("first", "last")));
		manager.persistStatistics(fullName);

		assertEquals(1, manager.fetchStatistics("run1").size());
		assertEquals(1, manager.fetchStatistics("run1", "FullName").size());
		VirtualColumnStatisticsEntity fetched = manager.fetchStatistics("run1", "FullName", "namekey");
		assertEquals(Arrays.asList("first", "last"), fetched.getInputFields());
		assertEquals(fullName.getStatisticsAsJSON(), mapper.writeValueAsString(fetched.getAggregationResults()));
		// fetchStatisticsByStatId finds the entity without the virtual column name, and
		// resultsJson(3) gives Complete 3.
		assertEquals(3L, manager.fetchStatisticsByStatId("run1", "namekey").getAggregationResults().getResult("Complete"));
		// run2 has nothing stored, so the same id throws.
		assertThrows(ProfilingException.class, () -> manager.fetchStatisticsByStatId("run2", "namekey"));
	}

	@Test
	void tableStatistics() throws Exception {
		TableStatisticsPersistenceManagerImpl manager = new TableStatisticsPersistenceManagerImpl();
		manager.setEntityManager(entityManager);
		manager.initialize();
		TableStatisticsEntity completeness = new TableStatisticsEntity();
		completeness.setProfileTableRunId("run1");
		completeness.setStatisticsID("rowlevelcompleteness");
		completeness.setStatisticsAsJSON(resultsJson(4));
		manager.persistStatistics(completeness);

		assertEquals(1, manager.fetchStatistics("run1").size());
		assertEquals(completeness.getStatisticsAsJSON(),
				mapper.writeValueAsString(manager.fetchStatistics("run1", "rowlevelcompleteness").getAggregationResults()));
		// Only rowlevelcompleteness exists for run1, so any other id throws ProfilingException.
		assertThrows(ProfilingException.class, () -> manager.fetchStatistics("run1", "frequencybreakdown"));
	}
}
