// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling;

/**
 * The type a rule declares for one of its output fields.
 */
public enum ProfilingRuleOutputFieldType {
	STRING, INTEGER, LONG, FLOAT, DOUBLE, DATE, BOOLEAN
}
