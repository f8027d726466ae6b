// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.deployable;

import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One aggregator of a rule output field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleAggregator {
	String ruleFieldName();

	AggregatorType aggregatorType();

	String aggregatorName();

	String labelId();

	ChartsType chartType();

	String description() default "";

	String lookupKey() default "";

	RuleAggregatorOptions[] options() default {};
}
