/*
 * Holds a profiling rule's name and category together with the aggregators configured for it. The
 * aggregator list starts empty and grows through addAggregationInfo.
 */
package com.pb.spectrum.profiling.core.metadata.field;

import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.profiling.core.AggregatorInfo;

import java.util.ArrayList;
import java.util.List;

public class FieldAggregatorMetadata {


    private String ruleName;
    private RuleCategory ruleCategory;
    private List<AggregatorInfo> aggregatorInfoList = new ArrayList<>();

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void addAggregationInfo(AggregatorInfo aggregatorInfo) {
        this.aggregatorInfoList.add(aggregatorInfo);
    }

    /**
     * The live list is returned, so changes by callers affect this object.
     */
    public List<AggregatorInfo> getAggregatorInfoList() {
        return aggregatorInfoList;
    }

    /**
     * This replaces the list itself, so later addAggregationInfo calls append to the supplied
     * list.
     */
    public void setAggregatorInfoList(List<AggregatorInfo> aggregatorInfoList) {
        this.aggregatorInfoList = aggregatorInfoList;
    }

    public RuleCategory getRuleCategory() {
        return ruleCategory;
    }

    public void setRuleCategory(RuleCategory ruleCategory) {
        this.ruleCategory = ruleCategory;
    }
}
