package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates all the fields of {@link ProfilingStoreSchema} and the fields which are specific to ProfilingTableStore
 */
public class ProfilingTableStoreSchema extends ProfilingStoreSchema
{

    /**
     * Keyed by virtual field name. The schema generator fills it through the getter, which returns
     * this live map.
     */
    private final Map<String, FieldRuntimeMetadata> profilingStoreVirtualFieldMetadata;

    public ProfilingTableStoreSchema()
    {
        super();

        profilingStoreVirtualFieldMetadata = new HashMap<>();
    }

    public Map<String, FieldRuntimeMetadata> getProfilingStoreVirtualFieldMetadata()
    {
        return profilingStoreVirtualFieldMetadata;
    }

}
