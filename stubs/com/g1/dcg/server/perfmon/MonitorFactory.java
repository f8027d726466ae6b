// Stand-in for the Spectrum host API (performance monitoring), written from its callers in this project.
package com.g1.dcg.server.perfmon;

public final class MonitorFactory {

	private MonitorFactory() {
	}

	public static Monitor createMonitor(String name) {
		return new Monitor(name);
	}
}
