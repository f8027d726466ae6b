/*
 * Carries the settings of one profiling run: the table run ID, per-job column lists, deployed rule
 * metadata and rule options keyed by strings, and the batch, bulk processor and bulk memory sizes.
 * It is a plain mutable holder with no validation; numeric settings read as zero and maps as null
 * until set.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;

import java.util.List;
import java.util.Map;

public class ProfilingRuntimeSettings {

	private String profileTableRunID;
	private Map<String, List<Field>> jobIdToColumns;
	private Map<String, DeployedRulesMetadata> rulesMetadataMap;
	/**
	 * Two-level map from a string key to a map of string keys to rule option values; the getter
	 * returns the stored map itself, not a copy.
	 */
	private Map<String, Map<String, RuleOptionValue>> ruleOptions;
	private int batchSize;
	private int concurrentBulkProcessors;
	private int bulkMemoryInMB;
	/**
	 * Outliers are on unless enableDisableOutliers(false) is called, unlike every other field,
	 * which starts at its Java default.
	 */
	private boolean isOutliersEnabled = true;

	public int getConcurrentBulkProcessors() {
		return concurrentBulkProcessors;
	}

	public void setConcurrentBulkProcessors(int concurrentBulkProcessors) {
		this.concurrentBulkProcessors = concurrentBulkProcessors;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getProfileTableRunID() {
		return profileTableRunID;
	}

	public void setProfileTableRunID(String profileTableRunID) {
		this.profileTableRunID = profileTableRunID;
	}

	public Map<String, List<Field>> getJobIdToColumns() {
		return jobIdToColumns;
	}

	public void setJobIdToColumns(Map<String, List<Field>> jobIdToColumns) {
		this.jobIdToColumns = jobIdToColumns;
	}

	public Map<String, DeployedRulesMetadata> getRulesMetadataMap() {
		return rulesMetadataMap;
	}

	public void setRulesMetadataMap(Map<String, DeployedRulesMetadata> rulesMetadataMap) {
		this.rulesMetadataMap = rulesMetadataMap;
	}

	public Map<String, Map<String, RuleOptionValue>> getRuleOptions() {
		return ruleOptions;
	}

	public void setRuleOptions(Map<String, Map<String, RuleOptionValue>> ruleOptions) {
		this.ruleOptions = ruleOptions;
	}

	public int getBulkMemoryInMB() {
		return bulkMemoryInMB;
	}

	public void setBulkMemoryInMB(int bulkMemoryInMB) {
		this.bulkMemoryInMB = bulkMemoryInMB;
	}

	public void enableDisableOutliers(boolean val) {
		this.isOutliersEnabled = val;
	}

	public boolean isOutliersEnabled() {
		return isOutliersEnabled;
	}
}
