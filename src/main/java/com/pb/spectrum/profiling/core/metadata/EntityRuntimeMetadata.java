/*
 * Common view of runtime metadata for a profiled entity, giving the run identifier.
 */
package com.pb.spectrum.profiling.core.metadata;

public interface EntityRuntimeMetadata {
    String getRunID();
}
