// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.Map;

/**
 * What a rule is told at init: its options and the input fields with their types.
 */
public class RuleContext {

	private Map<String, RuleOptionValue> options;
	private Map<String, String> inputFieldsSchema;

	public Map<String, RuleOptionValue> getOptions() {
		return options;
	}

	public void setOptions(Map<String, RuleOptionValue> options) {
		this.options = options;
	}

	public Map<String, String> getInputFieldsSchema() {
		return inputFieldsSchema;
	}

	public void setInputFieldsSchema(Map<String, String> inputFieldsSchema) {
		this.inputFieldsSchema = inputFieldsSchema;
	}
}
