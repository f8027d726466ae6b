/*
 * Holds one statistic computed during a profiling table run as a persistable node, tied to its run
 * by profileTableRunId. The statistic's results are stored as a JSON string in statisticsAsJSON.
 * After a fetch, the persistence manager parses that string and puts the typed form in
 * aggregationResults.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;

@NodeEntity
public class TableStatisticsEntity implements Statistics {

	@Id(autoGenerate = true)
    @Property
    private String transactionId;   // Auto generated
	
	@Property(name = "ProfileTableRunId")
    private String profileTableRunId;
	
	@Property(name = "RuleName")
    private String ruleName;
	
	@Property(name = "StatisticsName") 
    private String statisticsName;
	
	/**
	 * The manager queries on this field together with profileTableRunId to pick a single statistic
	 * out of a run.
	 */
	@Property(name = "StatisticsId") 
    private String statisticsID;
	
	@Property(name = "StoreFieldName")
    private String profilingStoreFieldName;

	@Property(name ="AggregatorType")
	private String aggregatorType;

	/**
	 * The JSON text must deserialize into AggregationResultsImpl, otherwise fetching this entity
	 * through the manager fails with a ProfilingException.
	 */
	@Property(name ="AggregationResults")
	private String statisticsAsJSON;
		
	private AggregationResults aggregationResults;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getProfileTableRunId() {
		return profileTableRunId;
	}

	public void setProfileTableRunId(String profileTableRunId) {
		this.profileTableRunId = profileTableRunId;
	}
	
	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	@Override
	public String getStatisticsName() {
		return statisticsName;
	}

   public String getStatisticsID() {
      return statisticsID;
   }

	public void setStatisticsName(String statisticsName) {
		this.statisticsName = statisticsName;
	}

	public String getStatisticsAsJSON() {
		return statisticsAsJSON;
	}

	public void setStatisticsAsJSON(String statisticsAsJSON) {
		this.statisticsAsJSON = statisticsAsJSON;
	}

   public void setStatisticsID(String statisticsID) {
      this.statisticsID = statisticsID;
   }
	
	public String getProfilingStoreFieldName() {
		return profilingStoreFieldName;
	}

	public void setProfilingStoreFieldName(String profilingStoreFieldName) {
		this.profilingStoreFieldName = profilingStoreFieldName;
	}
	public String getAggregatorType() {
		return aggregatorType;
	}

	public AggregationResults getAggregationResults() {
		return aggregationResults;
	}

	public void setAggregatorType(String aggregatorType) {
		this.aggregatorType = aggregatorType;
	}
	
	public void setAggregationResults(AggregationResults aggregateResult) {
		this.aggregationResults = aggregateResult;
	}
}
