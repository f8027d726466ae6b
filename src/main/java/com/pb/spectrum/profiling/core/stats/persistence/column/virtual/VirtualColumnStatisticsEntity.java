/*
 * Holds one statistic computed for a virtual column in one profiling run, along with the list of
 * input fields the column is built from. The stored form keeps the aggregation output in
 * statisticsAsJSON and the input field list in inputFieldsAsJson. The unannotated
 * aggregationResults and inputFields are parsed from those strings by
 * VirtualColumnStatisticsPersistenceManagerImpl on fetch. Callers set both JSON strings before
 * persisting, since a fetch parses both and fails if either cannot be read.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;

import java.util.List;

@NodeEntity
public class VirtualColumnStatisticsEntity implements Statistics {

	@Id(autoGenerate = true)
    @Property
    private String transactionId;

    @Property(name = "ProfileTableRunId")
    private String profileTableRunId;

    /**
     * The manager's queries filter on this field by its Java name, virtualColumnName, not by this
     * property name.
     */
    @Property(name = "VirtualColumnName")
    private String virtualColumnName;

    @Property(name = "RuleName")
    private String ruleName;

    @Property(name = "StatisticsId")
    private String statisticsID;
    
    @Property(name = "StatisticsName")
    private String statisticsName;

    @Property(name = "AggregatorType")
    private String aggregatorType;

    @Property(name = "StoreFieldName")
    private String profilingStoreFieldName;

    /**
     * Parsed into AggregationResultsImpl on every fetch.
     */
    @Property(name = "AggregationResults")
    private String statisticsAsJSON;

    /**
     * JSON array of input field names. The manager reads it back as a List, so it must hold a JSON
     * array rather than a single value.
     */
    @Property(name = "InputFieldsAsJson")
    private String inputFieldsAsJson;
    
    private List<String> inputFields;

    /**
     * Likewise unannotated, and filled from statisticsAsJSON on fetch.
     */
    private AggregationResults aggregationResults;

    @Property(name="ChartType")
    private String chartType;
    
    

	public List<String> getInputFields() {
		return inputFields;
	}

	public void setInputFields(List<String> inputFields) {
		this.inputFields = inputFields;
	}

	public String getInputFieldsAsJson() {
		return inputFieldsAsJson;
	}

	public void setInputFieldsAsJson(String inputFieldsAsJson) {
		this.inputFieldsAsJson = inputFieldsAsJson;
	}

	public String getProfileTableRunId() {
        return profileTableRunId;
    }

    public void setProfileTableRunId(String profileTableRunId) {
        this.profileTableRunId = profileTableRunId;
    }

    public String getVirtualColumnName() {
        return virtualColumnName;
    }

    public void setVirtualColumnName(String virtualColumnName) {
        this.virtualColumnName = virtualColumnName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getStatisticsAsJSON() {
        return statisticsAsJSON;
    }

    public void setStatisticsAsJSON(String statisticsAsJSON) {
        this.statisticsAsJSON = statisticsAsJSON;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getStatisticsName() {
        return statisticsName;
    }

    public void setStatisticsName(String statisticsName) {
        this.statisticsName = statisticsName;
    }

    public String getStatisticsID() {
        return statisticsID;
    }

    public void setStatisticsID(String statisticsID) {
        this.statisticsID = statisticsID;
    }

    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public String getProfilingStoreFieldName() {
        return profilingStoreFieldName;
    }

    public void setProfilingStoreFieldName(String profilingStoreFieldName) {
        this.profilingStoreFieldName = profilingStoreFieldName;
    }

    public AggregationResults getAggregationResults() {
        return aggregationResults;
    }

    public void setAggregationResults(AggregationResults aggregationResults) {
        this.aggregationResults = aggregationResults;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
}
