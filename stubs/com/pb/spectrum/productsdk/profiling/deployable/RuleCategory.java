// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.deployable;

/**
 * What a rule profiles: a column, a column's semantic type, or the table (virtual fields).
 */
public enum RuleCategory {
	COLUMN, SEMANTIC, TABLE
}
