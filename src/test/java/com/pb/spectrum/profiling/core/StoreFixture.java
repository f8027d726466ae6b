/*
 * Gives the tests a profiling store laid out as the host lays one out: settings with a fresh run
 * id and the given rules and options, column and table-level schemas generated from them, and an
 * index created with every data, column rule and table rule field. Tests build it first, then
 * write documents and read statistics through its client, and close deletes the index. Helpers
 * look up generated field names, build documents and aggregator configurations, and key statistics
 * by aggregator type.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;

/**
 * A profiling store laid out by the schema generator on an index of its own, as the host lays it out.
 */
public class StoreFixture implements AutoCloseable {

	/**
	 * Shared with ColumnResultsGenerator, both by the tests and by columnStats.
	 */
	public final ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
	public final ProfilingStoreSchema schema;
	public final ProfilingTableStoreSchema tableSchema;
	public final ProfilingStoreClient client;

	public StoreFixture(List<Field> columns, Map<String, DeployedRulesMetadata> rules,
			Map<String, Map<String, RuleOptionValue>> ruleOptions) throws ProfilingException {
		// A random run id without hyphens keeps this fixture's field names and its index name,
		// test- plus the run id, apart from those of any other fixture.
		settings.setProfileTableRunID("run" + UUID.randomUUID().toString().replace("-", ""));
		settings.setRulesMetadataMap(rules);
		settings.setRuleOptions(ruleOptions);
		schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings, columns);
		// Both schemas come from the same settings, so their field names share the run id.
		tableSchema = new ProfilingStoreSchemaGeneratorImpl().generateTableLevelRulesSchema(settings, columns);
		client = new ProfilingStoreClient("test-" + settings.getProfileTableRunID());
		// A copy, so adding the rule fields leaves the schema's own list unchanged.
		List<ESFieldSchema> fields = new ArrayList<>(schema.getProfilingDataStoreFieldList());
		fields.addAll(schema.getProfilingRulesStoreFieldList());
		fields.addAll(tableSchema.getProfilingRulesStoreFieldList());
		// The index must exist, with every field the tests write, before index or indexAll is
		// called.
		client.createIndex(fields);
	}

	public String ruleField(String column, String rule, String opField) {
		// An unknown column or rule makes this chain throw NullPointerException; an unknown output
		// field returns null.
		return schema.getRuleESFieldNames().get(column).get(rule).get(opField);
	}

	public String rowLevelField() {
		// The integer table-level field that the schema files under TableLevelNullField.
		return schema.getTableLevelProfilingStoreFields().get("TableLevelNullField").getIndexFieldName();
	}

	public void index(Map<String, Object> document) throws ProfilingException {
		client.indexDocument(document);
	}

	/** Indexes many documents in one request; they are searchable when this returns. */
	public void indexAll(List<Map<String, Object>> documents) throws Exception {
		// An immediate refresh makes the documents searchable as soon as the bulk call returns.
		BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		// No id is set, so each document gets one from the store.
		documents.forEach(document -> bulk.add(new IndexRequest(client.getIndexName()).source(document)));
		// A single failed document fails the whole call, though the other documents may already be
		// stored.
		if (client.getHighLevelRestClient().bulk(bulk, RequestOptions.DEFAULT).hasFailures()) {
			throw new IllegalStateException("documents not indexed");
		}
	}

	/** A configuration of an aggregator over a field of this store. */
	public AggregatorConfiguration configuration(ESFieldSchema field, Object... optionsAndValues) {
		// The field may be null, as for an aggregator that works from its options.
		AggregatorConfiguration configuration = new AggregatorConfiguration();
		configuration.setEsFieldSchema(field);
		configuration.setProfilingStoreClient(client);
		// Options come in name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < optionsAndValues.length; i += 2) {
			configuration.addOption((String) optionsAndValues[i], optionsAndValues[i + 1]);
		}
		return configuration;
	}

	/** The internal and rule statistics of a column, as the host asks for them. */
	public List<Statistics> columnStats(String column) throws ProfilingException {
		ColumnResultsGenerator generator = new ColumnResultsGenerator(settings);
		// Internal statistics are gathered before rule statistics, the same order
		// RuleStatisticsTest keeps.
		List<Statistics> stats = new ArrayList<>(generator.getInternalStats(client, schema.getProfilingStoreFieldMetadata().get(column),
				schema.getProfilingRuleMap(), settings.isOutliersEnabled()));
		stats.addAll(generator.getRuleStats(client, schema.getProfilingStoreFieldMetadata().get(column), schema.getProfilingRuleMap(),
				settings.isOutliersEnabled()));
		return stats;
	}

	/** Statistics by aggregator type. */
	public static Map<String, ColumnStatisticsEntity> byType(List<Statistics> stats) {
		Map<String, ColumnStatisticsEntity> byType = new HashMap<>();
		// Every statistic is cast to ColumnStatisticsEntity; when two share a type, the last one
		// is kept.
		stats.forEach(stat -> byType.put(((ColumnStatisticsEntity) stat).getAggregatorType(), (ColumnStatisticsEntity) stat));
		return byType;
	}

	/**
	 * Takes key and value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	public static Map<String, Object> doc(Object... keysAndValues) {
		Map<String, Object> document = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A null value leaves its key out, so the field is absent from the document rather
			// than stored as null.
			if (keysAndValues[i + 1] != null) {
				document.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return document;
	}

	@Override
	public void close() throws Exception {
		// The index is deleted through the client, so the client is closed only afterwards.
		client.deleteIndex();
		client.close();
	}
}
