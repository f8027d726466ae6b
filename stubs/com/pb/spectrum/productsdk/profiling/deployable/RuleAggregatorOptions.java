// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.deployable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An option handed to an aggregator.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleAggregatorOptions {
	String optionName();

	String optionValue();
}
