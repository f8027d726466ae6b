/*
 * Sets up a profiling store with one string column, code, and the column and semantic rules its
 * statistics draw on, then writes ten rows whose rule output fields are filled in directly. It
 * asks the column results generator for the internal statistics and then the rule statistics. Each
 * aggregator's results are picked out by aggregator type and checked against counts traced from
 * the rows. The second test bypasses the rule fields and hands the semantic type outlier
 * aggregator ready-made per-rule predictions, to check how the valid type is chosen across rules.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.TabularStatsResults;
import com.pb.spectrum.profiling.core.aggregator.column.SemanticTypeOutlierAggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.example.ProfileCsv;
import com.pb.spectrum.profiling.rule.algorithm.customregex.CustomRegexRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.pb.spectrum.profiling.core.StoreFixture.doc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The statistics of the deployed rules' aggregators on one column, code, whose rule output values are set per row.
 */
class RuleStatisticsTest {

	/**
	 * Names of the test rules that ProfileCsv does not name; each is both a key of the deployed
	 * rules and the rule part of an output field looked up through ruleField.
	 */
	private static final String SEMANTIC_RULE = "Prof_Semantic_Analysis";
	private static final String TEXT_PATTERN_RULE = "Prof_Text_Pattern_Analysis";
	private static final String CHARACTER_RULE = "Prof_Character_Category";

	/**
	 * Deployed metadata for a rule with exactly one output field of the given type, which is all
	 * the rules below need apart from the internal rule.
	 */
	private static DeployedRulesMetadata rule(RuleCategory category, Class<? extends ProfilingRule> ruleClass, String opField,
			ProfilingRuleOutputFieldType type) {
		return new DeployedRulesMetadata(category, ruleClass, Collections.singletonMap(opField, type));
	}

	@Test
	void ruleStatisticsOfAColumn() throws Exception {
		// The internal rule is deployed with no output fields, so no per-row field is written for
		// it; the key rule's output field is laid out but left empty in every row.
		Map<String, DeployedRulesMetadata> rules = new HashMap<>();
		rules.put(ProfileCsv.INTERNAL_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, ProfileCsv.InternalRule.class, Collections.emptyMap()));
		rules.put(ProfileCsv.CUSTOM_PATTERN_RULE, rule(RuleCategory.COLUMN, CustomRegexRule.class, CustomRegexRule.MATCHED_PATTERN_FIELD,
				ProfilingRuleOutputFieldType.STRING));
		rules.put(SEMANTIC_RULE, rule(RuleCategory.SEMANTIC, TestRules.SemanticRule.class, TestRules.SEMANTIC_TYPE, ProfilingRuleOutputFieldType.STRING));
		rules.put(ProfileCsv.DATA_TYPE_RULE, rule(RuleCategory.COLUMN, ProfileCsv.DataTypeRule.class, ProfileCsv.DATA_TYPE_FIELD,
				ProfilingRuleOutputFieldType.INTEGER));
		rules.put(TEXT_PATTERN_RULE, rule(RuleCategory.COLUMN, TestRules.TextPatternRule.class, TestRules.REGEX_PATTERN,
				ProfilingRuleOutputFieldType.STRING));
		rules.put(CHARACTER_RULE, rule(RuleCategory.COLUMN, TestRules.CharacterCategoryRule.class, TestRules.CHARACTER_CATEGORY,
				ProfilingRuleOutputFieldType.STRING));
		rules.put(ProfileCsv.KEY_RULE, rule(RuleCategory.COLUMN, ProfileCsv.KeyRule.class, ProfileCsv.KEY_FIELD, ProfilingRuleOutputFieldType.STRING));
		// One named pattern for the custom regex rule, passed to the store as that rule's options;
		// RegexFrequency later reports the regex back as the option of the name CODE.
		Map<String, RuleOptionValue> patterns = Collections.singletonMap("CODE", new StringRuleOptionValue("[A-Z]{2}[0-9]{2}"));

		// A null cell is dropped by doc, so that row has no value in that field at all; the four
		// rows without a matched pattern and the two without a semantic type rely on this. The
		// rule outputs need not agree with the code, as in CD34 tagged Digits, because the
		// aggregators count the stored outputs.
		Object[][] rows = {
				// code, matched pattern, semantic type, data type index, regex pattern (hybrid), character category
				{"AB12", "CODE", "Email", 0, "A{2}9{2}", "Upper Case"},
				{"AB12", "CODE", "Email", 0, "A{2}9{2}", "Upper Case"},
				{"AB12", "CODE", "Email", 0, "A{2}9{2}", "Upper Case"},
				{"CD34", "CODE", "Email", 0, "A{2}9{2}", "Digits"},
				{"CD34", "CODE", "Email", 0, "A{2}9{2}", "Digits"},
				{"EF56", "CODE", "Email", 0, "A{2}9{2}", "Alphanumeric"},
				{"ABC12", null, "Phone", 0, "A{3}9{2}", "Alphanumeric"},
				{"abc", null, "Phone", 0, "a{3}", "Lower Case"},
				{"12345", null, null, 1, "9{5}", "Digits"},
				{"x@y", null, null, 0, "a\\@a", "@"}};
		// Closing the fixture at the end of the block deletes the index it created for this run.
		try (StoreFixture store = new StoreFixture(Collections.singletonList(new Field("code", "string")), rules,
				Collections.singletonMap(ProfileCsv.CUSTOM_PATTERN_RULE, patterns))) {
			for (int row = 0; row < rows.length; row++) {
				// Row ids run from 1 to 10 as strings; each rule output goes to the field the
				// schema generated for that column, rule and output pair.
				store.index(doc("code", rows[row][0], "_profile_row_id", String.valueOf(row + 1),
						store.ruleField("code", ProfileCsv.CUSTOM_PATTERN_RULE, CustomRegexRule.MATCHED_PATTERN_FIELD), rows[row][1],
						store.ruleField("code", SEMANTIC_RULE, TestRules.SEMANTIC_TYPE), rows[row][2],
						store.ruleField("code", ProfileCsv.DATA_TYPE_RULE, ProfileCsv.DATA_TYPE_FIELD), rows[row][3],
						store.ruleField("code", TEXT_PATTERN_RULE, TestRules.REGEX_PATTERN), rows[row][4],
						store.ruleField("code", CHARACTER_RULE, TestRules.CHARACTER_CATEGORY), rows[row][5]));
			}
			ColumnResultsGenerator generator = new ColumnResultsGenerator(store.settings);
			// the internal statistics come first: the semantic threshold and the key analysis rest on them
			generator.getInternalStats(store.client, store.schema.getProfilingStoreFieldMetadata().get("code"), store.schema.getProfilingRuleMap(), true);
			// byType keys each statistic by its aggregator type, so each get below picks one
			// aggregator's results.
			Map<String, ColumnStatisticsEntity> stats = StoreFixture.byType(generator.getRuleStats(store.client,
					store.schema.getProfilingStoreFieldMetadata().get("code"), store.schema.getProfilingRuleMap(), true));

			AggregationResults customPatterns = stats.get("RegexFrequency").getAggregationResults();
			// Six rows name CODE; the other four carry no matched pattern and are counted together
			// as UnMatched.
			assertEquals(Map.of("CODE", 6L, "UnMatched", 4L), customPatterns.getResults());
			assertEquals("[A-Z]{2}[0-9]{2}", customPatterns.getOptions("CODE"));

			// threshold (10 records - 0 null - 0 empty) / 2 = 5 drops Phone (2); the one type left is reported as Valid
			AggregationResults validity = stats.get("ValidityAggregator").getAggregationResults();
			// Email's six rows count as valid and Phone's two as invalid; the two rows with no
			// semantic type are in neither count.
			assertEquals(Map.of("Valid", 6L, "Invalid", 2L), validity.getResults());
			// The option carries the name of the semantic type taken as valid.
			assertEquals("Email", validity.getOptions("PreviewFieldName"));
			TabularStatsResults semanticOutliers = (TabularStatsResults) stats.get("SemanticTypeOutlier").getAggregationResults()
					.getResult("pb.metadata.profiling.server.stats.outliersemantictype");
			// The first outlier row pairs the dropped type with its count.
			assertArrayEquals(new Object[]{"Phone", 2L}, semanticOutliers.getValues().get(0));
			assertEquals("Email", semanticOutliers.getHeaders().get("pb.metadata.profiling.server.stats.validsemantictype"));
			// The frequency counts keep every type found, whether it clears the threshold or not,
			// but they again leave out rows with no type.
			assertEquals(Map.of("Email", 6L, "Phone", 2L), stats.get("SemanticTypeFrequencyAggregator").getAggregationResults().getResults());

			// Nine rows hold data type index 0 and one row, 12345, holds 1; the detected type is
			// string, and the single integer row comes back below as a data type outlier.
			assertEquals("string", stats.get("DataTypeDetector").getAggregationResults().getResult("pb.metadata.profiling.server.stats.detecteddatatype"));
			TabularStatsResults typeOutliers = (TabularStatsResults) stats.get("DataTypeOutlier").getAggregationResults()
					.getResult("pb.metadata.profiling.server.stats.outlierdatatype");
			assertArrayEquals(new Object[]{"integer", 1L}, typeOutliers.getValues().get(0));
			assertEquals("string", typeOutliers.getHeaders().get("pb.metadata.profiling.server.stats.validdatatype"));

			AggregationResults textPatterns = stats.get("TextPatternFrequency").getAggregationResults();
			// The expected result nests four levels: a pattern group, a hybrid pattern spanning
			// its members, the pattern, and the regex with its count. The six A{2}9{2} rows and
			// the one A{3}9{2} row share the group A9 under A{2,3}9{2}, as AA99 with 6 and AAA99
			// with 1; each of the other three rows forms a group of its own.
			assertEquals(Map.of("A9", Map.of("A{2,3}9{2}", Map.of("AA99", Map.of("[A-Z]{2}[0-9]{2}", 6L), "AAA99", Map.of("[A-Z]{3}[0-9]{2}", 1L))),
					"a", Map.of("a{3}", Map.of("aaa", Map.of("[a-z]{3}", 1L))),
					"9", Map.of("9{5}", Map.of("99999", Map.of("[0-9]{5}", 1L))),
					"a@a", Map.of("a@a", Map.of("a@a", Map.of("[a-z]@[a-z]", 1L)))), textPatterns.getResults());
			// pattern counts 6, 1, 1, 1, 1 with threshold 1: mean 2, standard deviation 2, valid counts up to 4
			TabularStatsResults patternOutliers = (TabularStatsResults) stats.get("FrequencyOutlier").getAggregationResults()
					.getResult("textpatternoutlier");
			// Only AA99, with 6, lies above 4, so the table has one row.
			assertEquals(1, patternOutliers.getValues().size());
			assertArrayEquals(new Object[]{"AA99", 6L}, patternOutliers.getValues().get(0));
			// Grouped values keep the outlier's regex and count under its pattern.
			assertEquals(Map.of("AA99", Map.of("[A-Z]{2}[0-9]{2}", 6L)), patternOutliers.getGroupedValues());
			// The header shows the valid counts as a range whose upper end is 4.
			assertEquals("1 to 4", patternOutliers.getHeaders().get("pb.metadata.profiling.server.stats.outliervalidrange"));

			AggregationResults categories = stats.get("CharacterCategory").getAggregationResults();
			// Counts come from the category outputs: Upper Case from the three AB12 rows, Digits
			// from the two CD34 rows and 12345, Alphanumeric from EF56 and ABC12, and Lower Case
			// from abc. The @ row falls in none of the three groups.
			assertEquals(Map.of("Letters", Map.of("Upper Case", 3L, "Lower Case", 1L), "Digits", Map.of("Digits", 3L),
					"Letters and Digits", Map.of("Alphanumeric", 2L)), categories.getResults());
			// The category of the x@y row comes back as the detected special character rather than
			// as a count.
			assertEquals("@", categories.getOptions("detectedSpecialCharacter"));

			// complete 10 of 10, unique 5 of 10 (AB12 and CD34 repeat)
			assertEquals(Map.of("Completeness percentage", "100.00", "Uniqueness percentage", "50.00", "isCandidateKey", false),
					stats.get("SingleKey").getAggregationResults().getResults());
		}
	}

	/**
	 * Builds what the semantic statistics option holds for one rule: a map with one entry under
	 * PREDICTED_SEMANTIC_TYPE, whose entity names the store field and holds the type counts.
	 * Arguments alternate a String type and its count; an odd number of them throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, ColumnStatisticsEntity> predicted(String field, Object... typesAndCounts) {
		AggregationResultsImpl results = new AggregationResultsImpl();
		for (int i = 0; i < typesAndCounts.length; i += 2) {
			results.addResult((String) typesAndCounts[i], typesAndCounts[i + 1]);
		}
		ColumnStatisticsEntity entity = new ColumnStatisticsEntity();
		entity.setAggregationResults(results);
		entity.setProfilingStoreFieldName(field);
		return Collections.singletonMap(SemanticTypeOutlierAggregator.PREDICTED_SEMANTIC_TYPE, entity);
	}

	@Test
	void theValidSemanticTypeIsTheMostFrequentOfEveryRule() throws Exception {
		// 10 records, threshold 5: the first rule finds Email 6 times, the second Name 8 times
		Map<String, Map<String, ColumnStatisticsEntity>> semanticStats = new LinkedHashMap<>();
		// The outliers checked below are expected in this order of rules: the first rule's types,
		// then the second's.
		semanticStats.put("Prof_Semantic_Analysis", predicted("emailType", "Email", 6L, "Phone", 2L, "Invalid", 2L));
		semanticStats.put("Prof_Name_Analysis", predicted("nameType", "Name", 8L, "City", 1L, "Invalid", 1L));
		// No rules are deployed; the ten identical documents indexed next give the aggregator its
		// record count.
		try (StoreFixture store = new StoreFixture(Collections.singletonList(new Field("code", "string")), Collections.emptyMap(), null)) {
			store.indexAll(Collections.nCopies(10, doc("code", "AB12")));
			// No field schema is set; the options give the per-rule predictions and zero
			// incomplete and blank records, so the threshold is (10 - 0 - 0) / 2 = 5.
			AggregatorConfiguration configuration = store.configuration(null, SemanticTypeOutlierAggregator.SEMANTIC_STATS, semanticStats,
					SemanticTypeOutlierAggregator.INCOMPLETE_RECORDS, 0L, SemanticTypeOutlierAggregator.BLANK_RECORDS, 0L);
			configuration.setEsFieldSchemas(Collections.emptyList());
			TabularStatsResults outliers = (TabularStatsResults) new SemanticTypeOutlierAggregator().getResults(configuration)
					.getResult("pb.metadata.profiling.server.stats.outliersemantictype");
			// Name, found 8 times, outranks Email's 6, so Name is valid even though Email leads
			// within its own rule.
			assertEquals("Name", outliers.getHeaders().get("pb.metadata.profiling.server.stats.validsemantictype"));
			// Every other named type is an outlier, in rule order: Email from the first rule, then
			// Phone, then City; the Invalid counts are not listed.
			assertEquals(Arrays.asList("Email", "Phone", "City"), outliers.getValues().stream().map(outlier -> outlier[0]).collect(Collectors.toList()));
			// The total is 6 + 2 + 1 = 9, the counts of the three outlier types.
			assertEquals(9, outliers.getTotalOutlierCount());
		}
	}
}
