// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The output fields a rule writes: per input field, or per virtual field of a table rule.
 */
public class RuleOutputMetadata {

	private final Map<String, List<String>> inputFieldToRuleOutputFieldMap = new HashMap<>();
	private final Map<String, VirtualRuleFieldInfo> virtualRuleFieldInfoMap = new HashMap<>();

	public Map<String, List<String>> getInputFieldToRuleOutputFieldMap() {
		return inputFieldToRuleOutputFieldMap;
	}

	public Map<String, VirtualRuleFieldInfo> getVirtualRuleFieldInfoMap() {
		return virtualRuleFieldInfoMap;
	}

	/**
	 * A virtual field: the input fields it is made from and the rule output fields it holds.
	 */
	public static class VirtualRuleFieldInfo {

		private final List<String> inputSchemaFieldNames;
		private final List<String> ruleOutputFieldNames;

		public VirtualRuleFieldInfo(List<String> inputSchemaFieldNames, List<String> ruleOutputFieldNames) {
			this.inputSchemaFieldNames = inputSchemaFieldNames;
			this.ruleOutputFieldNames = ruleOutputFieldNames;
		}

		public List<String> getInputSchemaFieldNames() {
			return inputSchemaFieldNames;
		}

		public List<String> getRuleOutputFieldNames() {
			return ruleOutputFieldNames;
		}
	}
}
