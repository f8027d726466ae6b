/*
 * Pairs a rule aggregator with an Elasticsearch field schema in one mutable holder with plain
 * getters and setters; both fields start null and no setter checks its argument.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

/**
 * This class holds the aggregator information
 *
 */
public class AggregatorInfo {

	private RuleAggregator ruleAggregator;
	private ESFieldSchema esFieldSchema;

	public RuleAggregator getRuleAggregator() {
		return ruleAggregator;
	}

	public void setRuleAggregator(RuleAggregator ruleAggregator) {
		this.ruleAggregator = ruleAggregator;
	}

	public ESFieldSchema getEsFieldSchema() {
		return esFieldSchema;
	}

	public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
		this.esFieldSchema = esFieldSchema;
	}

}
