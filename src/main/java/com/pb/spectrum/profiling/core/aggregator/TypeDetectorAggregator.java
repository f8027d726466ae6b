/*
 * Reuses FrequencyAggregator's behaviour unchanged under its own class name.
 */
package com.pb.spectrum.profiling.core.aggregator;

import com.pb.spectrum.profiling.core.aggregator.column.string.FrequencyAggregator;

public class TypeDetectorAggregator extends FrequencyAggregator {

}
