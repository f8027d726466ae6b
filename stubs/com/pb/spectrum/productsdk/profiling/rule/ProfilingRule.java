// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.rule;

import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;

/**
 * A profiling rule: told its input fields and options, it names the output fields it writes.
 */
public interface ProfilingRule {
	RuleOutputMetadata init(RuleContext ruleContext) throws ProfilingRuleProcessingException;
}
