// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.deployable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares, on a rule class, the aggregators that run on the rule's output fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProfilingRuleMetadata {
	RuleAggregator[] aggregatorInfo() default {};
}
