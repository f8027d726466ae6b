// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

/**
 * The value of a rule option.
 */
public interface RuleOptionValue {
}
