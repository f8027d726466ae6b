/*
 * Carries runtime metadata for one field in a profiling run. It holds the run ID, the field name,
 * a virtual flag, its Elasticsearch field schema and the per-rule aggregator metadata. Rule
 * entries are appended one at a time through addRuleRuntimeMetadata.
 */
package com.pb.spectrum.profiling.core.metadata.field;

import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.core.metadata.EntityRuntimeMetadata;

import java.util.ArrayList;
import java.util.List;

public class FieldRuntimeMetadata implements EntityRuntimeMetadata {

    private String runID;
    private String fieldName;
    /**
     * The virtual flag is false unless setVirtual changes it.
     */
    private boolean isVirtual = false;

    private ESFieldSchema esFieldSchema;

    /**
     * The list starts empty, addRuleRuntimeMetadata appends to it, and the getter returns this
     * same list rather than a copy.
     */
    private List<FieldAggregatorMetadata> fieldAggregatorMetadataList = new ArrayList<>(); // List of Aggregator configuration class

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<FieldAggregatorMetadata> getFieldAggregatorMetadataList() {
        return fieldAggregatorMetadataList;
    }

    public void addRuleRuntimeMetadata(FieldAggregatorMetadata fieldAggregatorMetadata) {
        this.fieldAggregatorMetadataList.add(fieldAggregatorMetadata);
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean virtual) {
        isVirtual = virtual;
    }

    public ESFieldSchema getEsFieldSchema() {
        return esFieldSchema;
    }

    public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
        this.esFieldSchema = esFieldSchema;
    }

    public void setRunID(String runID) {
        this.runID = runID;
    }

    /**
     * This returns null until setRunID has been called.
     */
    @Override
    public String getRunID() {
        return runID;
    }
}
