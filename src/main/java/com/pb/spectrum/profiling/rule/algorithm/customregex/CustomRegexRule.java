/*
 * Compiles each option of the rule, keyed by option name, into a regular expression when init
 * runs, and declares one output field, the matched pattern name, for every input field. The
 * compiled patterns stay in an insertion-ordered map on the instance that getPatternsMap exposes,
 * so init must run before that map is read.
 */
package com.pb.spectrum.profiling.rule.algorithm.customregex;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Custom pattern analysis, deployed as Prof_Custom_Pattern_Analysis: its options name the patterns (name to regex);
 * its output field holds, for each record, the name of the pattern the value matches, and none when no pattern matches.
 */
@ProfilingRuleMetadata(aggregatorInfo = {
		@RuleAggregator(ruleFieldName = CustomRegexRule.MATCHED_PATTERN_FIELD, aggregatorType = AggregatorType.RegexFrequency,
				aggregatorName = "pb.metadata.profiling.server.stats.customregexfrequency",
				labelId = "pb.metadata.profiling.server.stats.customregexfrequency", chartType = ChartsType.Frequency,
				description = "pb.metadata.profiling.server.stats.description.customregexfrequency")})
public class CustomRegexRule implements ProfilingRule {

	// Output field that init pairs with every input field; the class annotation names the same
	// constant, so its regex frequency aggregator counts this field.
	public static final String MATCHED_PATTERN_FIELD = "Matched Pattern";

	// LinkedHashMap keeps the patterns in the order the context returned the options.
	private final Map<String, Pattern> patternsMap = new LinkedHashMap<>();

	@Override
	public RuleOutputMetadata init(RuleContext ruleContext) throws ProfilingRuleProcessingException {
		// With no options the map stays empty, but init still builds the field mapping.
		if (ruleContext.getOptions() != null) {
			for (Map.Entry<String, RuleOptionValue> option : ruleContext.getOptions().entrySet()) {
				// Each option value must be a StringRuleOptionValue, or this cast fails.
				String regex = ((StringRuleOptionValue) option.getValue()).getValue();
				try {
					patternsMap.put(option.getKey(), Pattern.compile(regex));
				} catch (PatternSyntaxException e) {
					// A bad expression stops init with an error that names the option and its
					// text.
					throw new ProfilingRuleProcessingException(
							String.format("Pattern %s is not a valid regular expression: %s", option.getKey(), regex), e);
				}
			}
		}
		RuleOutputMetadata ruleOutputMetadata = new RuleOutputMetadata();
		for (String inputField : ruleContext.getInputFieldsSchema().keySet()) {
			ruleOutputMetadata.getInputFieldToRuleOutputFieldMap()
					.put(inputField, Collections.singletonList(MATCHED_PATTERN_FIELD));
		}
		return ruleOutputMetadata;
	}

	// Returns the rule's own map, not a copy, holding whatever init compiled.
	public Map<String, Pattern> getPatternsMap() {
		return patternsMap;
	}
}
