package com.pb.spectrum.profiling.common.datastore.elastic;

import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;

import java.util.Locale;

/**
 * Maps column and rule output field types to the profiling types of the store:
 * string, integer, long, float, double, date and boolean.
 */
public final class ESDataType {

	private ESDataType() {
	}

	public static String getESType(String columnType) {
		// A missing type maps to string, as any unknown type does in the default branch.
		if (columnType == null) {
			return "string";
		}
		// Locale.ROOT makes lowering give the same result under every default locale; under
		// Turkish rules, for example, "INT" would not become "int".
		switch (columnType.toLowerCase(Locale.ROOT)) {
			case "int":
			case "integer":
			case "short":
				return "integer";
			case "long":
				return "long";
			case "float":
				return "float";
			case "double":
			case "bigdecimal":
				return "double";
			case "date":
			case "datetime":
			case "time":
				return "date";
			case "boolean":
				return "boolean";
			default:
				return "string";
		}
	}

	public static String getESType(ProfilingRuleOutputFieldType ruleOutputFieldType) {
		// Maps by the enum constant's name, so INTEGER gives "integer".
		return getESType(ruleOutputFieldType == null ? null : ruleOutputFieldType.name());
	}
}
