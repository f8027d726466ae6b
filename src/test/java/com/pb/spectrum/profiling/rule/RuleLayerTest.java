/*
 * Covers three rule-layer helpers. StringPatternFinder converts between a regex and its hybrid
 * text pattern, and RulesLookupManager does indexed lookups that throw on bad input.
 * CustomRegexRule compiles named patterns taken from the RuleContext options.
 */
package com.pb.spectrum.profiling.rule;

import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.rule.algorithm.customregex.CustomRegexRule;
import com.pb.spectrum.profiling.rule.common.RulesLookupManager;
import com.pb.spectrum.profiling.rule.textPattern.StringPatternFinder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleLayerTest {

	@Test
	void hybridPatternAndRegexAreExactInverses() {
		// Each character class becomes a sample character ([A-Z] to A, [0-9] to 9, [a-z] to a) and
		// keeps its quantifier. The escaped dot stays escaped, and the literal - and x gain a
		// backslash, so the conversion can be reversed exactly.
		String regex = "[A-Z]{2}[0-9]{3}\\.[a-z]-x";
		String hybrid = "A{2}9{3}\\.a\\-\\x";
		assertEquals(hybrid, StringPatternFinder.getHybridPatternFromOriginalRegex(regex));
		assertEquals(regex, StringPatternFinder.getOriginalRegexFromHybridPattern(hybrid));
		// The text pattern expands the quantifiers, so A{2} gives AA and 9{3} gives 999, and the
		// dot is no longer escaped.
		assertEquals("AA999.a-x", StringPatternFinder.generateTextPatternFromRegex(regex));
	}

	@Test
	void lookupValuesAndUnknownKeysOrIndices() throws ProfilingException {
		// Index 5 of DataTypes is date. An unknown key and an index past the end both throw
		// ProfilingException, with a message naming the key or the index.
		assertEquals("date", RulesLookupManager.valueAt("DataTypes", 5));
		ProfilingException unknownKey = assertThrows(ProfilingException.class, () -> RulesLookupManager.valueAt("Colours", 0));
		assertTrue(unknownKey.getMessage().contains("Colours"));
		ProfilingException unknownIndex = assertThrows(ProfilingException.class, () -> RulesLookupManager.valueAt("DataTypes", 7));
		assertTrue(unknownIndex.getMessage().contains("7"));
	}

	/**
	 * Builds a context whose options are the named patterns and whose only input is code, a string
	 * field.
	 */
	private static RuleContext context(Map<String, RuleOptionValue> patterns) {
		RuleContext context = new RuleContext();
		context.setOptions(patterns);
		context.setInputFieldsSchema(Collections.singletonMap("code", "string"));
		return context;
	}

	@Test
	void customRegexRuleCompilesNamedPatternsAndRefusesABadOne() throws ProfilingRuleProcessingException {
		Map<String, RuleOptionValue> patterns = new LinkedHashMap<>();
		patterns.put("CODE", new StringRuleOptionValue("[A-Z]{2}-[0-9]{4}"));
		CustomRegexRule rule = new CustomRegexRule();
		RuleOutputMetadata output = rule.init(context(patterns));
		// code gets only the matched-pattern output field, and CODE is compiled under its option
		// name.
		assertEquals(Collections.singletonList(CustomRegexRule.MATCHED_PATTERN_FIELD), output.getInputFieldToRuleOutputFieldMap().get("code"));
		assertTrue(rule.getPatternsMap().get("CODE").matcher("AB-1234").matches());

		// An unclosed character class is added to the same map, so a new rule receives both CODE
		// and BROKEN. Its init fails with a message that names the bad option.
		patterns.put("BROKEN", new StringRuleOptionValue("[A-Z"));
		ProfilingRuleProcessingException broken = assertThrows(ProfilingRuleProcessingException.class,
				() -> new CustomRegexRule().init(context(patterns)));
		assertTrue(broken.getMessage().contains("BROKEN"));
	}
}
