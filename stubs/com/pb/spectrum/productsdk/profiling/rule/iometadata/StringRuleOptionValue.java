// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

public class StringRuleOptionValue implements RuleOptionValue {

	private final String value;

	public StringRuleOptionValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
