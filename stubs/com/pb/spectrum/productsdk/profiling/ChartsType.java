// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling;

/**
 * The chart a statistic is shown with.
 */
public enum ChartsType {
	Donut, StackedDonut, Frequency, Grid, Widget, Histogram, Percentile
}
