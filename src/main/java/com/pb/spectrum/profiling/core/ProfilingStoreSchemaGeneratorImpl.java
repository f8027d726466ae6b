/*
 * Builds the store schemas for a profiling run from the input columns and the deployed rules.
 * generateSchema fills one ProfilingStoreSchema in three steps: one field per input column plus a
 * row id field, then output fields for every rule whose category is not TABLE, then one row-level
 * integer field. generateTableLevelRulesSchema fills a ProfilingTableStoreSchema with fields for
 * TABLE rules, keyed by virtual field name. Both paths create and initialise each rule through
 * getRuleOutputMetadata and set the resulting name-to-rule map on their schema. Rule output field
 * names come from ProfilingUtil, built from the run ID, column, rule and output field names.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleProcessingException;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.field.VirtualFieldRuntimeMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so one instance holds no state between calls and each call builds a new schema
 * object.
 */
public class ProfilingStoreSchemaGeneratorImpl implements ProfilingStoreSchemaGenerator
{

    public ProfilingStoreSchemaGeneratorImpl()
    {
    }

    @Override
    public ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> columns) throws ProfilingException
    {
        // The column step must come before the rule step: rule outputs reuse the
        // FieldRuntimeMetadata entries that the column step puts into
        // getProfilingStoreFieldMetadata. If the order were swapped, the column step would replace
        // those entries with fresh ones and drop the rule metadata.
        ProfilingStoreSchema profilingStoreSchema = new ProfilingStoreSchema();

        //generate schema of all the fields available in original data which will be stored in ProfilingStore
        generateProfilingStoreFieldsForDataMap(columns, profilingRuntimeSettings.getProfileTableRunID(), profilingStoreSchema);

        //generate schema of all the ops for all rules which will be stored in ProfilingStore
        generateProfilingStoreFieldsForRuleOp(profilingRuntimeSettings, profilingStoreSchema, columns);

        // Runs last, so the row-level field follows the column fields and the row id field in the
        // data store field list.
        generateProfilingStoreFieldsForRowLevelStats(profilingRuntimeSettings, profilingStoreSchema);

        return profilingStoreSchema;
    }

    @Override
    public ESFieldSchema generateRowLevelField(ProfilingRuntimeSettings profilingRuntimeSettings)
    {
        // The run ID is used as a prefix, so run ID "r1" gives
        // "r1TableLevelStatsFieldInternalRule_Completeness". The type "integer" is passed as is
        // and does not go through ESDataType.
        String tableLevelNullFieldName = profilingRuntimeSettings.getProfileTableRunID() + "TableLevelStatsFieldInternalRule_Completeness";
        return new ESFieldSchema(tableLevelNullFieldName, "integer", false, true, null, null);
    }

    @Override
    public ESFieldSchema generateRowIDField()
    {
        // Unlike the row-level field, this name has no run ID prefix, so it is the same for every
        // run. Its type comes from mapping "string" through ESDataType.
        return new ESFieldSchema("_profile_row_id", ESDataType.getESType("string"), false, true, null, null);
    }

    /**
     * Adds one data store field for each column, with the column type mapped through ESDataType.
     * Each column's metadata is recorded under its name and tagged with the run ID.
     */
    private void generateProfilingStoreFieldsForDataMap(List<Field> columns, String profileTableRunID, ProfilingStoreSchema profilingStoreSchema)
    {
        for (Field column : columns)
        {
            ESFieldSchema esFieldSchema = new ESFieldSchema(
                    column.getName(),
                    ESDataType.getESType(column.getType()),
                    false,
                    true,
                    null,
                    null);

            profilingStoreSchema.getProfilingDataStoreFieldList().add(esFieldSchema);

            FieldRuntimeMetadata fieldRuntimeMetadata = new FieldRuntimeMetadata();
            fieldRuntimeMetadata.setFieldName(column.getName());
            fieldRuntimeMetadata.setEsFieldSchema(esFieldSchema);
            fieldRuntimeMetadata.setRunID(profileTableRunID);
            // Metadata is keyed by column name. If two columns share a name, the later one
            // replaces the earlier metadata, but both ES fields stay in the list.
            profilingStoreSchema.getProfilingStoreFieldMetadata().put(column.getName(), fieldRuntimeMetadata);
        }
        //Add the row id field
        profilingStoreSchema.getProfilingDataStoreFieldList().add(generateRowIDField());
    }

    private void generateProfilingStoreFieldsForRowLevelStats(ProfilingRuntimeSettings profilingRuntimeSettings, ProfilingStoreSchema profilingStoreSchema)
    {
        ESFieldSchema esFieldSchema = generateRowLevelField(profilingRuntimeSettings);
        profilingStoreSchema.getProfilingDataStoreFieldList().add(esFieldSchema);
        // The fixed key "TableLevelNullField" lets callers find this field without rebuilding its
        // run-ID-prefixed name.
        profilingStoreSchema.getTableLevelProfilingStoreFields().put("TableLevelNullField", esFieldSchema);
    }

    @Override
    public ProfilingTableStoreSchema generateTableLevelRulesSchema(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> columns) throws ProfilingException
    {
        ProfilingTableStoreSchema profilingTableStoreSchema = new ProfilingTableStoreSchema();

        // Collects the rule instances created for this table schema. It is separate from the map
        // built for the row-level schema.
        Map<String, ProfilingRule> profilingRuleMap = new HashMap<>();

        for (Map.Entry<String, DeployedRulesMetadata> deployedRuleInfoMapEntry : profilingRuntimeSettings.getRulesMetadataMap().entrySet())
        {
            // Only TABLE rules are handled here; every other category goes through
            // generateProfilingStoreFieldsForRuleOp.
            if (RuleCategory.TABLE == deployedRuleInfoMapEntry.getValue().getRuleCategory())
            {
                RuleOutputMetadata ruleOutputMetadata = getRuleOutputMetadata(profilingRuntimeSettings, columns, profilingRuleMap, deployedRuleInfoMapEntry);
                // If the rule returns a null or empty virtual field map, no fields are added. The
                // rule is still in profilingRuleMap, because getRuleOutputMetadata has already
                // registered it.
                Map<String, RuleOutputMetadata.VirtualRuleFieldInfo> virtualRuleFieldInfoMap = ruleOutputMetadata.getVirtualRuleFieldInfoMap();
                generateRuleVirtualFieldsAndMetadata(profilingRuntimeSettings, virtualRuleFieldInfoMap, deployedRuleInfoMapEntry.getKey(), deployedRuleInfoMapEntry.getValue(), profilingTableStoreSchema);
            }
        }
        // Replaces the schema's rule map with the instances that were initialised in this call.
        profilingTableStoreSchema.setProfilingRuleMap(profilingRuleMap);
        return profilingTableStoreSchema;
    }

    /**
     * Creates a fresh rule from the deployed factory and builds a RuleContext holding this rule's
     * options and an input schema that maps column name to type. It then calls init, which returns
     * the rule's output metadata. If a column name repeats, its last type wins in the input
     * schema.
     */
    private RuleOutputMetadata getRuleOutputMetadata(ProfilingRuntimeSettings profilingRuntimeSettings, List<Field> columns, Map<String, ProfilingRule> profilingRuleMap, Map.Entry<String, DeployedRulesMetadata> deployedRuleInfoMapEntry) throws ProfilingException
    {
        DeployedRulesMetadata deployedRuleMetaData = deployedRuleInfoMapEntry.getValue();
        ProfilingRule profilingRule = deployedRuleMetaData.getProfilingRuleFactory().newInstance();
        RuleContext ruleContext = new RuleContext();
        // When there is no options map, the options are left unset. When the map has no entry for
        // this rule name, get yields null.
        if (profilingRuntimeSettings.getRuleOptions() != null)
        {
            ruleContext.setOptions(profilingRuntimeSettings.getRuleOptions().get(deployedRuleInfoMapEntry.getKey()));
        }
        Map<String, String> inputFieldSchema = new HashMap<>();
        for (Field column : columns)
        {
            inputFieldSchema.put(column.getName(), column.getType());
        }
        ruleContext.setInputFieldsSchema(inputFieldSchema);

        RuleOutputMetadata ruleOutputMetadata;
        try
        {
            ruleOutputMetadata = profilingRule.init(ruleContext);
        }
        catch (ProfilingRuleProcessingException e)
        {
            // A rule init failure is wrapped in ProfilingException, and schema generation stops at
            // this rule.
            throw new ProfilingException(e);
        }

        // Reached only after init succeeds, so a rule whose init fails is never registered.
        profilingRuleMap.put(deployedRuleInfoMapEntry.getKey(), profilingRule);
        return ruleOutputMetadata;
    }

    private void generateProfilingStoreFieldsForRuleOp(ProfilingRuntimeSettings profilingRuntimeSettings, ProfilingStoreSchema profilingStoreSchema, List<Field> columns) throws ProfilingException
    {
        Map<String, ProfilingRule> profilingRuleMap = new HashMap<>();

        for (Map.Entry<String, DeployedRulesMetadata> deployedRuleInfoMapEntry : profilingRuntimeSettings.getRulesMetadataMap().entrySet())
        {
            // Also covers rules whose category is null, because null is not equal to TABLE.
            if (RuleCategory.TABLE != deployedRuleInfoMapEntry.getValue().getRuleCategory())
            {
                RuleOutputMetadata ruleOutputMetadata = getRuleOutputMetadata(profilingRuntimeSettings, columns, profilingRuleMap, deployedRuleInfoMapEntry);
                // Keyed by input field name; each value lists the rule's output field names for
                // that input.
                Map<String, List<String>> inputFieldToRuleOutputFieldMap = ruleOutputMetadata.getInputFieldToRuleOutputFieldMap();
                generateRuleOutputFieldsAndMetadata(profilingRuntimeSettings, inputFieldToRuleOutputFieldMap, deployedRuleInfoMapEntry.getKey(), deployedRuleInfoMapEntry.getValue(), profilingStoreSchema);
            }
        }
        profilingStoreSchema.setProfilingRuleMap(profilingRuleMap);
    }

    private void generateRuleOutputFieldsAndMetadata(ProfilingRuntimeSettings profilingRuntimeSettings, Map<String, List<String>> inputFieldToRuleOutputFieldMap,
                                                       String ruleName, DeployedRulesMetadata deployedRulesMetadata, ProfilingStoreSchema profilingStoreSchema)
    {
        // A null or empty map adds nothing for this rule.
        if (inputFieldToRuleOutputFieldMap != null && inputFieldToRuleOutputFieldMap.size() > 0)
        {
            //prepare metadata for es fields related to all ops in a rule
            for (Map.Entry<String, List<String>> inputFieldToRuleOutputFieldMapEntry : inputFieldToRuleOutputFieldMap.entrySet())
            {
                FieldRuntimeMetadata fieldRuntimeMetadata = profilingStoreSchema.getProfilingStoreFieldMetadata().get(inputFieldToRuleOutputFieldMapEntry.getKey());
                // The key may name a field that is not among the input columns. In that case fresh
                // metadata is built with a literal "string" type and no run ID. It reaches the
                // metadata map only if one of its output fields has an aggregator.
                if (fieldRuntimeMetadata == null)
                {
                    fieldRuntimeMetadata = new FieldRuntimeMetadata();
                    fieldRuntimeMetadata.setFieldName(inputFieldToRuleOutputFieldMapEntry.getKey());

                    ESFieldSchema esFieldSchema = new ESFieldSchema(
                            inputFieldToRuleOutputFieldMapEntry.getKey(),
                            "string",
                            false,
                            true,
                            null,
                            null);

                    fieldRuntimeMetadata.setEsFieldSchema(esFieldSchema);
                }
                calculateESFieldsAndGenerateFieldMetaData(profilingRuntimeSettings, inputFieldToRuleOutputFieldMapEntry.getKey(), ruleName, inputFieldToRuleOutputFieldMapEntry.getValue(), deployedRulesMetadata, fieldRuntimeMetadata, profilingStoreSchema);
            }
        }
    }

    private void generateRuleVirtualFieldsAndMetadata(ProfilingRuntimeSettings profilingRuntimeSettings, Map<String, RuleOutputMetadata.VirtualRuleFieldInfo> virtualRuleFieldInfoMap,
                                                       String ruleName, DeployedRulesMetadata deployedRulesMetadata, ProfilingTableStoreSchema profilingTableStoreSchema)
    {
        if (virtualRuleFieldInfoMap != null && virtualRuleFieldInfoMap.size() > 0)
        {
            //prepare metadata for es fields related to all ops in a rule
            for (Map.Entry<String, RuleOutputMetadata.VirtualRuleFieldInfo> inputFieldToRuleVirtualFieldEntry : virtualRuleFieldInfoMap.entrySet())
            {
                // Unlike the non-table path, no existing metadata is looked up. Each virtual field
                // gets new metadata that is marked virtual and records the input schema fields it
                // draws on.
                FieldRuntimeMetadata fieldRuntimeMetadata = new VirtualFieldRuntimeMetadata();
                fieldRuntimeMetadata.setFieldName(inputFieldToRuleVirtualFieldEntry.getKey());
                fieldRuntimeMetadata.setVirtual(true);
                ((VirtualFieldRuntimeMetadata)fieldRuntimeMetadata).setInputFields(inputFieldToRuleVirtualFieldEntry.getValue().getInputSchemaFieldNames());
                calculateTableLevelESFieldsAndGenerateFieldMetaData(profilingRuntimeSettings, inputFieldToRuleVirtualFieldEntry.getKey(), ruleName, inputFieldToRuleVirtualFieldEntry.getValue().getRuleOutputFieldNames(), deployedRulesMetadata, fieldRuntimeMetadata, profilingTableStoreSchema);
            }
        }
    }

    /**
     * For one virtual field and rule, creates an ES field for each output field that has at least
     * one matching aggregator and records that field's aggregators on the metadata. Unlike the
     * non-table counterpart, it passes no field name or lookup key to ESFieldSchema. It also sets
     * the ES schema and run ID on the metadata itself and stores it as virtual field metadata.
     */
    private void calculateTableLevelESFieldsAndGenerateFieldMetaData(ProfilingRuntimeSettings profilingRuntimeSettings,
            String columnName, String ruleName, List<String> ruleOutputFieldList, DeployedRulesMetadata deployedRulesMetadata,
            FieldRuntimeMetadata fieldRuntimeMetadata, ProfilingTableStoreSchema profilingTableStoreSchema)
    {
        Map<String, Map<String, String>> ruleOpESFieldNames = profilingTableStoreSchema.getRuleESFieldNames().get(columnName);
        Map<String, String> opFieldNameToEsFieldName = new HashMap<>();
        for (String ruleOpFieldName : ruleOutputFieldList)
        {

            // The per-column entry is created on the first output field. For an empty output list
            // it is still created by the computeIfAbsent at the end.
            if (ruleOpESFieldNames == null)
            {
                ruleOpESFieldNames = new HashMap<>();
                profilingTableStoreSchema.getRuleESFieldNames().put(columnName, ruleOpESFieldNames);
            }
            //generate aggregator meta data
            FieldAggregatorMetadata fieldAggregatorMetadata = new FieldAggregatorMetadata();
            fieldAggregatorMetadata.setRuleName(ruleName);
            fieldAggregatorMetadata.setRuleCategory(deployedRulesMetadata.getRuleCategory());
            ProfilingRuleMetadata profilingRuleMetadata = deployedRulesMetadata.getProfilingRuleMetadata();
            List<RuleAggregator> selectedAggregatorList = new ArrayList<>();
            for (RuleAggregator ruleAggregator : profilingRuleMetadata.aggregatorInfo())
            {
                // Matching is exact string equality. If two aggregators name output "count" and
                // one names "max", then output "count" selects two aggregators but gets only one
                // ES field.
                if (ruleAggregator.ruleFieldName().equals(ruleOpFieldName))
                {
                    selectedAggregatorList.add(ruleAggregator);
                }
            }

            // An output field with no aggregator gets no ES field and no name mapping, and its
            // FieldAggregatorMetadata is discarded.
            if (selectedAggregatorList.size() > 0)
            {
                String type = ESDataType.getESType(deployedRulesMetadata.getRuleOpFieldToTypeMap().get(ruleOpFieldName));
                String esFieldName = ProfilingUtil.getESFieldNameForRuleOpField(profilingRuntimeSettings.getProfileTableRunID(), columnName, ruleName, ruleOpFieldName);
                ESFieldSchema esFieldSchema = new ESFieldSchema(esFieldName, type, false, true, null, null);
                opFieldNameToEsFieldName.put(ruleOpFieldName, esFieldName);

                profilingTableStoreSchema.getProfilingRulesStoreFieldList().add(esFieldSchema);
                prepareAggregatorInfo(fieldAggregatorMetadata, selectedAggregatorList, esFieldSchema);

                fieldRuntimeMetadata.addRuleRuntimeMetadata(fieldAggregatorMetadata);
                // This is overwritten for each matched output field, so the metadata ends up
                // holding the ES schema of the last matched output in list order.
                fieldRuntimeMetadata.setEsFieldSchema(esFieldSchema);
                fieldRuntimeMetadata.setRunID(profilingRuntimeSettings.getProfileTableRunID());
                // The same metadata object is stored again for each matched output field, always
                // under the virtual field name.
                profilingTableStoreSchema.getProfilingStoreVirtualFieldMetadata().put(columnName, fieldRuntimeMetadata);
            }
        }

        // Records, for this column and rule, the map from output field to ES field name, even when
        // it is empty. A second rule with the same name on the same column would replace the first
        // entry.
        profilingTableStoreSchema.getRuleESFieldNames().computeIfAbsent(columnName, k -> new HashMap<>()).put(ruleName, opFieldNameToEsFieldName);
    }

    /**
     * Creates one AggregatorInfo per selected aggregator, and all of them share the same ES field
     * schema.
     */
    private void prepareAggregatorInfo(FieldAggregatorMetadata fieldAggregatorMetadata, List<RuleAggregator> selectedAggregatorList, ESFieldSchema esFieldSchema)
    {
        for (RuleAggregator selectedAggregator : selectedAggregatorList)
        {
            AggregatorInfo aggregatorInfo = new AggregatorInfo();
            aggregatorInfo.setRuleAggregator(selectedAggregator);
            aggregatorInfo.setEsFieldSchema(esFieldSchema);

            fieldAggregatorMetadata.addAggregationInfo(aggregatorInfo);
        }
    }

    /**
     * Non-table counterpart: for one input field and rule, creates an ES field for each output
     * field that has a matching aggregator. Each field carries the output field name and a lookup
     * key. The field's aggregators are recorded on the shared FieldRuntimeMetadata.
     */
    private void calculateESFieldsAndGenerateFieldMetaData(ProfilingRuntimeSettings profilingRuntimeSettings,
            String columnName, String ruleName, List<String> ruleOutputFieldList, DeployedRulesMetadata deployedRulesMetadata,
            FieldRuntimeMetadata fieldRuntimeMetadata, ProfilingStoreSchema profilingStoreSchema)
    {
        Map<String, Map<String, String>> ruleOpESFieldNames = profilingStoreSchema.getRuleESFieldNames().get(columnName);
        Map<String, String> opFieldNameToEsFieldName = new HashMap<>();
        for (String ruleOpFieldName : ruleOutputFieldList)
        {

            if (ruleOpESFieldNames == null)
            {
                ruleOpESFieldNames = new HashMap<>();
                profilingStoreSchema.getRuleESFieldNames().put(columnName, ruleOpESFieldNames);
            }
            //generate aggregator meta data
            FieldAggregatorMetadata fieldAggregatorMetadata = new FieldAggregatorMetadata();
            fieldAggregatorMetadata.setRuleName(ruleName);
            fieldAggregatorMetadata.setRuleCategory(deployedRulesMetadata.getRuleCategory());
            ProfilingRuleMetadata profilingRuleMetadata = deployedRulesMetadata.getProfilingRuleMetadata();
            List<RuleAggregator> selectedAggregatorList = new ArrayList<>();
            // Resets for each output field, so a lookup key from an earlier output field is never
            // carried over.
            String lookupKey = null;
            for (RuleAggregator ruleAggregator : profilingRuleMetadata.aggregatorInfo())
            {
                if (ruleAggregator.ruleFieldName().equals(ruleOpFieldName))
                {
                    selectedAggregatorList.add(ruleAggregator);
                    // When several aggregators match, the lookup key of the last one in
                    // aggregatorInfo order is the one kept.
                    lookupKey = ruleAggregator.lookupKey();
                }
            }

            if (selectedAggregatorList.size() > 0)
            {
                String type = ESDataType.getESType(deployedRulesMetadata.getRuleOpFieldToTypeMap().get(ruleOpFieldName));
                String esFieldName = ProfilingUtil.getESFieldNameForRuleOpField(profilingRuntimeSettings.getProfileTableRunID(), columnName, ruleName, ruleOpFieldName);
                // Unlike the column and table paths, this passes the output field name and lookup
                // key instead of nulls.
                ESFieldSchema esFieldSchema = new ESFieldSchema(esFieldName, type, false, true, ruleOpFieldName, lookupKey);
                opFieldNameToEsFieldName.put(ruleOpFieldName, esFieldName);

                profilingStoreSchema.getProfilingRulesStoreFieldList().add(esFieldSchema);
                prepareAggregatorInfo(fieldAggregatorMetadata, selectedAggregatorList, esFieldSchema);

                fieldRuntimeMetadata.addRuleRuntimeMetadata(fieldAggregatorMetadata);
                // For an input column this stores the same object that is already there. For a
                // field that is not a column, this is where its new metadata first enters the map.
                profilingStoreSchema.getProfilingStoreFieldMetadata().put(columnName, fieldRuntimeMetadata);
            }
        }

        // Same bookkeeping as the table path: the output-to-ES-name map is recorded per column and
        // rule, even when it is empty.
        profilingStoreSchema.getRuleESFieldNames().computeIfAbsent(columnName, k -> new HashMap<>()).put(ruleName, opFieldNameToEsFieldName);
    }
}
