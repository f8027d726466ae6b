package com.pb.spectrum.profiling.common.datastore.elastic;

/**
 * A field of the profiling store: its name in the index, its profiling type
 * and, for a rule output field, the rule's name for it and the lookup list its values index.
 */
public class ESFieldSchema {

	private final String indexFieldName;
	private final String type;
	private final boolean analyzed;
	private final boolean stored;
	private final String ruleFieldName;
	private final String lookupKey;

	/**
	 * createIndex reads only the name and the type. ruleFieldName and lookupKey are null for
	 * fields that are no rule output, such as the malformed record fields.
	 */
	public ESFieldSchema(String indexFieldName, String type, boolean analyzed, boolean stored, String ruleFieldName, String lookupKey) {
		this.indexFieldName = indexFieldName;
		this.type = type;
		this.analyzed = analyzed;
		this.stored = stored;
		this.ruleFieldName = ruleFieldName;
		this.lookupKey = lookupKey;
	}

	public String getIndexFieldName() {
		return indexFieldName;
	}

	public String getType() {
		return type;
	}

	public boolean isAnalyzed() {
		return analyzed;
	}

	public boolean isStored() {
		return stored;
	}

	public String getRuleFieldName() {
		return ruleFieldName;
	}

	public String getLookupKey() {
		return lookupKey;
	}
}
