/*
 * Holds the input for a table-level aggregation pass: the profiling store field schema that every
 * aggregator reads, plus an ordered list of aggregator type names that is appended to one at a
 * time.
 */
package com.pb.spectrum.profiling.core.metadata.table;

import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.ArrayList;
import java.util.List;

public class TableAggregatorMetadata {

	private ESFieldSchema esFieldSchema;
	/**
	 * The list is created eagerly so that addAggregatorTypeList can always append, and the getter
	 * returns this same list rather than a copy.
	 */
	private List<String> aggregatorTypeList = new ArrayList<String>();

	public ESFieldSchema getEsFieldSchema() {
		return esFieldSchema;
	}

	public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
		this.esFieldSchema = esFieldSchema;
	}

	public List<String> getAggregatorTypeList() {
		return this.aggregatorTypeList;
	}

	public void addAggregatorTypeList(String aggregatorType) {
		this.aggregatorTypeList.add(aggregatorType);
	}
}
