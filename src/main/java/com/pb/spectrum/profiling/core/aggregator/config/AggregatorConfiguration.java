/*
 * Mutable holder passed to aggregators, carrying the store client, the field schema or schemas
 * being profiled, and a map of named options that aggregators read and write defaults back into.
 */
package com.pb.spectrum.profiling.core.aggregator.config;

import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AggregatorConfiguration {
  private ProfilingStoreClient profilingStoreClient;
  private ESFieldSchema esFieldSchema;
  /**
   * Created empty so options can be added without setup; getOptions returns this same map, so
   * callers' changes show up here.
   */
  private Map<String, Object> options = new HashMap<>();
  private List<ESFieldSchema> esFieldSchemas;


  public void addOption(String optionName, Object optionValue) {
    options.put(optionName, optionValue);
  }

  public void removeOption(String optionName) {
    options.remove(optionName);
  }

  public void clearOptions() {
    options.clear();
  }

  /**
   * Returns null for an absent key, which the aggregators treat as a cue to use their default.
   */
  public Object getOption(String key) {
    return options.get(key);
  }

  public ProfilingStoreClient getProfilingStoreClient() {
    return profilingStoreClient;
  }

  public void setProfilingStoreClient(ProfilingStoreClient profilingStoreClient) {
    this.profilingStoreClient = profilingStoreClient;
  }

  public ESFieldSchema getEsFieldSchema() {
    return esFieldSchema;
  }

  public void setEsFieldSchema(ESFieldSchema esFieldSchema) {
    this.esFieldSchema = esFieldSchema;
  }

  public Map<String, Object> getOptions() {
    return options;
  }

  public List<ESFieldSchema> getEsFieldSchemas() {
    return esFieldSchemas;
  }

  public void setEsFieldSchemas(List<ESFieldSchema> esFieldSchemas) {
    this.esFieldSchemas = esFieldSchemas;
  }
}
