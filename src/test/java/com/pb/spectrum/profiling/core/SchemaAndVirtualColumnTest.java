/*
 * Checks the layout that ProfilingStoreSchemaGeneratorImpl builds from a run id, deployed rules
 * and a list of columns. The layout holds a data field per column, a row id, a table-level field,
 * and per-column rule output fields named through ProfilingUtil. A table rule adds a virtual
 * column, which appears in the separate table-level schema. A second test deploys rules with no
 * output fields and checks that nothing is laid out for them. The last test writes documents
 * through StoreFixture and reads back the virtual column's frequency statistics and a preview of
 * one value through VirtualColumnResultGenerator.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.VirtualColumnResultGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.example.ProfileCsv;
import com.pb.spectrum.profiling.rule.algorithm.customregex.CustomRegexRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.pb.spectrum.profiling.core.StoreFixture.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The profiling store's layout and the statistics of a table rule's virtual column.
 */
class SchemaAndVirtualColumnTest {

	/**
	 * Name of the table rule whose output field forms the virtual column.
	 */
	private static final String NAME_KEY_RULE = "Prof_Name_Key";

	@Test
	void schemaHoldsDataRuleOutputRowIdAndRowLevelFields() throws Exception {
		ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
		// Every generated rule and table-level field name starts with this run id, as in
		// run1TableLevelStatsFieldInternalRule_Completeness.
		settings.setProfileTableRunID("run1");
		Map<String, DeployedRulesMetadata> rules = new HashMap<>();
		rules.put(ProfileCsv.INTERNAL_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.InternalRule.class, Collections.emptyMap()));
		rules.put(ProfileCsv.CUSTOM_PATTERN_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, CustomRegexRule.class,
				Collections.singletonMap(CustomRegexRule.MATCHED_PATTERN_FIELD, ProfilingRuleOutputFieldType.STRING)));
		// A table rule with one output field; its output becomes a virtual column rather than a
		// field for each column.
		rules.put(NAME_KEY_RULE, new DeployedRulesMetadata(RuleCategory.TABLE, TestRules.VirtualFieldRule.class,
				Collections.singletonMap(TestRules.NAME_KEY, ProfilingRuleOutputFieldType.STRING)));
		settings.setRulesMetadataMap(rules);
		// The type of last is given as String but is expected below as string.
		List<Field> columns = Arrays.asList(new Field("first", "string"), new Field("last", "String"), new Field("age", "integer"),
				new Field("joined", "date"));
		ProfilingStoreSchemaGenerator generator = new ProfilingStoreSchemaGeneratorImpl();

		// generateSchema lays out the data fields and the per-column rule fields; the table rule's
		// fields come from generateTableLevelRulesSchema further down.
		ProfilingStoreSchema schema = generator.generateSchema(settings, columns);
		Map<String, String> dataFields = new LinkedHashMap<>();
		// Maps each data field's index name to its type; map equality ignores order, so the check
		// covers names and types only.
		schema.getProfilingDataStoreFieldList().forEach(field -> dataFields.put(field.getIndexFieldName(), field.getType()));
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("first", "string");
		expected.put("last", "string");
		expected.put("age", "integer");
		expected.put("joined", "date");
		// Besides the four columns, the data fields hold the row id and one integer table-level
		// field named after the run and the internal rule.
		expected.put("_profile_row_id", "string");
		expected.put("run1TableLevelStatsFieldInternalRule_Completeness", "integer");
		assertEquals(expected, dataFields);
		// The same table-level field can also be reached under the key TableLevelNullField, which
		// rowLevelField in StoreFixture reads.
		assertEquals("run1TableLevelStatsFieldInternalRule_Completeness",
				schema.getTableLevelProfilingStoreFields().get("TableLevelNullField").getIndexFieldName());

		// one output field a column for the column rule; none for the table rule
		assertEquals(4, schema.getProfilingRulesStoreFieldList().size());
		// The name is derived from the run id, column, rule and output field; the schema's nested
		// map of column, rule and output field must hold the same name.
		String ageField = ProfilingUtil.getESFieldNameForRuleOpField("run1", "age", ProfileCsv.CUSTOM_PATTERN_RULE, CustomRegexRule.MATCHED_PATTERN_FIELD);
		assertEquals(ageField, schema.getRuleESFieldNames().get("age").get(ProfileCsv.CUSTOM_PATTERN_RULE).get(CustomRegexRule.MATCHED_PATTERN_FIELD));
		FieldRuntimeMetadata age = schema.getProfilingStoreFieldMetadata().get("age");
		// For age, the first aggregator entry belongs to the custom regex rule, whose field schema
		// carries the generated name, the string type of the STRING output and the rule's own
		// output field name.
		ESFieldSchema ageRuleField = age.getFieldAggregatorMetadataList().get(0).getAggregatorInfoList().get(0).getEsFieldSchema();
		assertEquals(ageField, ageRuleField.getIndexFieldName());
		assertEquals("string", ageRuleField.getType());
		assertEquals(CustomRegexRule.MATCHED_PATTERN_FIELD, ageRuleField.getRuleFieldName());
		assertEquals(AggregatorType.RegexFrequency,
				age.getFieldAggregatorMetadataList().get(0).getAggregatorInfoList().get(0).getRuleAggregator().aggregatorType());

		// The table-level schema is generated on its own from the same settings and columns.
		ProfilingTableStoreSchema tableSchema = generator.generateTableLevelRulesSchema(settings, columns);
		// The virtual column FullName takes first and last as its inputs; its index field is named
		// like a rule output, with FullName in the column's place.
		VirtualFieldRuntimeMetadata fullName = (VirtualFieldRuntimeMetadata) tableSchema.getProfilingStoreVirtualFieldMetadata().get("FullName");
		assertTrue(fullName.isVirtual());
		assertEquals(Arrays.asList("first", "last"), fullName.getInputFields());
		assertEquals(ProfilingUtil.getESFieldNameForRuleOpField("run1", "FullName", NAME_KEY_RULE, TestRules.NAME_KEY),
				fullName.getEsFieldSchema().getIndexFieldName());
		// The virtual column's field schema is the table schema's only rule field.
		assertEquals(Collections.singletonList(fullName.getEsFieldSchema()), tableSchema.getProfilingRulesStoreFieldList());
	}

	@Test
	void rulesWithoutOutputFieldsLayOutNoField() throws Exception {
		ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
		settings.setProfileTableRunID("run1");
		Map<String, DeployedRulesMetadata> rules = new HashMap<>();
		// The same rule class is deployed once as a column rule and once as a table rule, both
		// with no output fields.
		rules.put("Prof_No_Output", new DeployedRulesMetadata(RuleCategory.COLUMN, TestRules.NoOutputRule.class, Collections.emptyMap()));
		rules.put("Prof_No_Virtual_Output", new DeployedRulesMetadata(RuleCategory.TABLE, TestRules.NoOutputRule.class, Collections.emptyMap()));
		settings.setRulesMetadataMap(rules);
		List<Field> columns = Collections.singletonList(new Field("first", "string"));
		ProfilingStoreSchemaGenerator generator = new ProfilingStoreSchemaGeneratorImpl();

		ProfilingStoreSchema schema = generator.generateSchema(settings, columns);
		// The column still gets an entry for the rule, holding an empty map rather than being left
		// out.
		assertEquals(Collections.emptyMap(), schema.getRuleESFieldNames().get("first").get("Prof_No_Output"));
		assertTrue(schema.getProfilingRulesStoreFieldList().isEmpty());
		ProfilingTableStoreSchema tableSchema = generator.generateTableLevelRulesSchema(settings, columns);
		// The table-level names are filed under the key NoKey, again with an empty map for the
		// rule, and no virtual column is laid out.
		assertEquals(Collections.emptyMap(), tableSchema.getRuleESFieldNames().get("NoKey").get("Prof_No_Virtual_Output"));
		assertTrue(tableSchema.getProfilingStoreVirtualFieldMetadata().isEmpty());
	}

	@Test
	void virtualColumnStatistics() throws Exception {
		// One table rule and no column rules; the rule options passed below are null.
		Map<String, DeployedRulesMetadata> rules = Collections.singletonMap(NAME_KEY_RULE, new DeployedRulesMetadata(RuleCategory.TABLE,
				TestRules.VirtualFieldRule.class, Collections.singletonMap(TestRules.NAME_KEY, ProfilingRuleOutputFieldType.STRING)));
		try (StoreFixture store = new StoreFixture(Arrays.asList(new Field("first", "string"), new Field("last", "string")), rules, null)) {
			FieldRuntimeMetadata fullName = store.tableSchema.getProfilingStoreVirtualFieldMetadata().get("FullName");
			// The documents carry the rule's output for the virtual column directly in its index
			// field.
			String keyField = fullName.getEsFieldSchema().getIndexFieldName();
			store.index(doc("first", "Ann", "last", "Lee", keyField, "ann lee"));
			// ANN LEE differs from the first row only in case but carries the same key, so ann lee
			// is counted twice.
			store.index(doc("first", "ANN", "last", "LEE", keyField, "ann lee"));
			store.index(doc("first", "Bob", "last", "Ray", keyField, "bob ray"));

			// With one table rule on the virtual column, one statistics entity comes back: the
			// frequency of its key values.
			List<Statistics> stats = new VirtualColumnResultGenerator().getStats(store.client, fullName);
			assertEquals(1, stats.size());
			VirtualColumnStatisticsEntity frequency = (VirtualColumnStatisticsEntity) stats.get(0);
			assertEquals("FullName", frequency.getVirtualColumnName());
			assertEquals("Frequency", frequency.getAggregatorType());
			assertEquals(Arrays.asList("first", "last"), frequency.getInputFields());
			assertEquals(Map.of("ann lee", 2L, "bob ray", 1L), frequency.getAggregationResults().getResults());

			// Asks for the rows behind one frequency value, chosen by aggregator type, field and
			// value, with the virtual column's inputs as the required fields.
			PreviewRequest annLee = new PreviewRequest();
			annLee.setAggregatorType(frequency.getAggregatorType());
			annLee.setFieldName(keyField);
			annLee.setValue("ann lee");
			annLee.setRequiredFields(Arrays.asList("first", "last"));
			// Both rows keyed ann lee come back.
			assertEquals(2, new VirtualColumnResultGenerator().getPreview(store.client, annLee).getResults().size());
		}
	}
}
