package com.pb.spectrum.profiling.common.stats;

/**
 * A statistic computed by profiling, as it is persisted.
 */
public interface Statistics {

	/**
	 * The name the statistic is persisted and printed under.
	 */
	String getStatisticsName();
}
