/*
 * Supplies rule classes for tests. Their @ProfilingRuleMetadata annotations tie each aggregator to
 * the rule output field it reads, and their init methods report, from the RuleContext, which
 * output fields each input or virtual field gets. SemanticRule, TextPatternRule and
 * CharacterCategoryRule delegate to ProfileCsv.outputForEachInput with their own field name.
 * NoOutputRule maps each input field to no outputs and adds a virtual field, while
 * VirtualFieldRule declares only a virtual field. The private constructor keeps the holder class
 * from being instantiated.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregatorOptions;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.profiling.example.ProfileCsv;

import java.util.Arrays;
import java.util.Collections;

/**
 * Rules a host would deploy, as small fixtures: each writes one output field for every input field.
 */
final class TestRules {

	/**
	 * These names are compile-time constants because annotation attributes accept only constant
	 * expressions. Each serves both as ruleFieldName in an annotation and as the output field name
	 * in init, so the two always agree.
	 */
	static final String SEMANTIC_TYPE = "Semantic Type";
	static final String REGEX_PATTERN = "Regex Pattern";
	static final String CHARACTER_CATEGORY = "Character Category";
	static final String NAME_KEY = "Name Key";

	private TestRules() {
	}

	/**
	 * Three aggregators read the same Semantic Type field. The outlier and frequency ones carry
	 * the option DerivedAggregator set to true, and the validity one carries no option.
	 */
	@ProfilingRuleMetadata(aggregatorInfo = {
			@RuleAggregator(ruleFieldName = SEMANTIC_TYPE, aggregatorType = AggregatorType.ValidityAggregator, aggregatorName = "validity",
					labelId = "validity", chartType = ChartsType.Donut),
			@RuleAggregator(ruleFieldName = SEMANTIC_TYPE, aggregatorType = AggregatorType.SemanticTypeOutlier, aggregatorName = "semanticoutlier",
					labelId = "semanticoutlier", chartType = ChartsType.Grid,
					options = @RuleAggregatorOptions(optionName = "DerivedAggregator", optionValue = "true")),
			@RuleAggregator(ruleFieldName = SEMANTIC_TYPE, aggregatorType = AggregatorType.SemanticTypeFrequencyAggregator,
					aggregatorName = "semanticfrequency", labelId = "semanticfrequency", chartType = ChartsType.Frequency,
					options = @RuleAggregatorOptions(optionName = "DerivedAggregator", optionValue = "true"))})
	public static class SemanticRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return ProfileCsv.outputForEachInput(ruleContext, SEMANTIC_TYPE);
		}
	}

	/**
	 * Both aggregators read Regex Pattern, and only the outlier one is given an OutlierThreshold,
	 * passed as the string 1.
	 */
	@ProfilingRuleMetadata(aggregatorInfo = {
			@RuleAggregator(ruleFieldName = REGEX_PATTERN, aggregatorType = AggregatorType.TextPatternFrequency, aggregatorName = "textpattern",
					labelId = "textpattern", chartType = ChartsType.Frequency),
			@RuleAggregator(ruleFieldName = REGEX_PATTERN, aggregatorType = AggregatorType.FrequencyOutlier, aggregatorName = "textpatternoutlier",
					labelId = "textpatternoutlier", chartType = ChartsType.Grid,
					options = @RuleAggregatorOptions(optionName = "OutlierThreshold", optionValue = "1"))})
	public static class TextPatternRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return ProfileCsv.outputForEachInput(ruleContext, REGEX_PATTERN);
		}
	}

	@ProfilingRuleMetadata(aggregatorInfo = @RuleAggregator(ruleFieldName = CHARACTER_CATEGORY, aggregatorType = AggregatorType.CharacterCategory,
			aggregatorName = "charactercategory", labelId = "charactercategory", chartType = ChartsType.Frequency))
	public static class CharacterCategoryRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return ProfileCsv.outputForEachInput(ruleContext, CHARACTER_CATEGORY);
		}
	}

	/** A rule with no output fields: for each input field, and for its virtual field NoKey made of first. */
	@ProfilingRuleMetadata
	public static class NoOutputRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			RuleOutputMetadata ruleOutputMetadata = new RuleOutputMetadata();
			// Every input field in the context's schema is mapped to an empty list, so each input
			// is listed with no output field.
			ruleContext.getInputFieldsSchema().keySet()
					.forEach(input -> ruleOutputMetadata.getInputFieldToRuleOutputFieldMap().put(input, Collections.emptyList()));
			// The virtual field NoKey takes first as its only input and, like the input fields,
			// has no outputs.
			ruleOutputMetadata.getVirtualRuleFieldInfoMap().put("NoKey", new RuleOutputMetadata.VirtualRuleFieldInfo(
					Collections.singletonList("first"), Collections.emptyList()));
			return ruleOutputMetadata;
		}
	}

	/** A table rule: the virtual field FullName, made of first and last, holds a name key. */
	@ProfilingRuleMetadata(aggregatorInfo = @RuleAggregator(ruleFieldName = NAME_KEY, aggregatorType = AggregatorType.Frequency,
			aggregatorName = "namekeyfrequency", labelId = "namekeyfrequency", chartType = ChartsType.Frequency))
	public static class VirtualFieldRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			RuleOutputMetadata ruleOutputMetadata = new RuleOutputMetadata();
			// No input field is mapped here, so Name Key exists only for the virtual field
			// FullName, built from first and last. It is the field the namekeyfrequency aggregator
			// reads.
			ruleOutputMetadata.getVirtualRuleFieldInfoMap().put("FullName", new RuleOutputMetadata.VirtualRuleFieldInfo(
					Arrays.asList("first", "last"), Collections.singletonList(NAME_KEY)));
			return ruleOutputMetadata;
		}
	}
}
