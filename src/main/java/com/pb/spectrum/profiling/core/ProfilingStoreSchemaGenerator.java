/*
 * Declares how a schema generator builds Elasticsearch field schemas for profiling: a row-level
 * field and a row-ID field, plus the full store schema and the table-level rules schema for a
 * run's fields.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.List;

public interface ProfilingStoreSchemaGenerator {
	public ESFieldSchema generateRowLevelField(ProfilingRuntimeSettings runtimeSettings);

	public ESFieldSchema generateRowIDField();

	public ProfilingStoreSchema generateSchema(ProfilingRuntimeSettings runtimeSettings, List<Field> fields) throws ProfilingException;
	
	public ProfilingTableStoreSchema generateTableLevelRulesSchema(ProfilingRuntimeSettings runtimeSettings, List<Field> fields) throws ProfilingException;
}
