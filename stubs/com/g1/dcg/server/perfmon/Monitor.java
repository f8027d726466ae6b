// Stand-in for the Spectrum host API (performance monitoring), written from its callers in this project.
package com.g1.dcg.server.perfmon;

/**
 * Measures the time spent between start and stop.
 */
public class Monitor {

	private final String name;
	private long startedAt;
	private long elapsedNanos;

	Monitor(String name) {
		this.name = name;
	}

	public void start() {
		startedAt = System.nanoTime();
	}

	public void stop() {
		elapsedNanos += System.nanoTime() - startedAt;
	}
}
