/*
 * Collects the Elasticsearch schema built for a profiling run: per-field runtime metadata, rule
 * and data store field lists, table-level fields, and a nested map of rule field names. The
 * collections are created empty in the constructor and exposed only through getters. Whoever holds
 * the schema fills them in place.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilingStoreSchema {

	private final Map<String, FieldRuntimeMetadata> profilingStoreFieldMetadata;
	private final List<ESFieldSchema> profilingRulesStoreFieldList;
	private final List<ESFieldSchema> profilingDataStoreFieldList;
	private final Map<String, ESFieldSchema> tableLevelProfilingStoreFields;
	private final Map<String, Map<String, Map<String, String>>> ruleESFieldNames;
	/**
	 * Unlike the other fields this one is not final and stays null until setProfilingRuleMap is
	 * called.
	 */
	private Map<String, ProfilingRule> profilingRuleMap;

	public ProfilingStoreSchema() {
		this.profilingStoreFieldMetadata = new HashMap<>();
		this.profilingRulesStoreFieldList = new ArrayList<>();
		this.profilingDataStoreFieldList = new ArrayList<>();
		this.tableLevelProfilingStoreFields = new HashMap<>();
		this.ruleESFieldNames = new HashMap<>();
	}

	public Map<String, FieldRuntimeMetadata> getProfilingStoreFieldMetadata() {
		return profilingStoreFieldMetadata;
	}

	public List<ESFieldSchema> getProfilingRulesStoreFieldList() {
		return profilingRulesStoreFieldList;
	}

	public List<ESFieldSchema> getProfilingDataStoreFieldList() {
		return profilingDataStoreFieldList;
	}

	public Map<String, ESFieldSchema> getTableLevelProfilingStoreFields() {
		return tableLevelProfilingStoreFields;
	}

	/**
	 * Three string keys deep, ending in a string value; callers add entries to this returned map
	 * directly.
	 */
	public Map<String, Map<String, Map<String, String>>> getRuleESFieldNames() {
		return ruleESFieldNames;
	}

	public Map<String, ProfilingRule> getProfilingRuleMap() {
		return profilingRuleMap;
	}

	public void setProfilingRuleMap(Map<String, ProfilingRule> profilingRuleMap) {
		this.profilingRuleMap = profilingRuleMap;
	}
}
