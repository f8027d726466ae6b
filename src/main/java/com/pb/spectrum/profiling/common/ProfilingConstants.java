package com.pb.spectrum.profiling.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProfilingConstants {

	/** The fields of a malformed record that are copied into the profiling store, with their store types */
	public static final Map<String, String> PROF_MALFORMED_RECORDS_MAP;

	static {
		// A LinkedHashMap keeps Record before Reason, so store fields built from this map come in
		// that order.
		Map<String, String> malformedRecordFields = new LinkedHashMap<>();
		malformedRecordFields.put("Record", "string");
		malformedRecordFields.put("Reason", "string");
		PROF_MALFORMED_RECORDS_MAP = Collections.unmodifiableMap(malformedRecordFields);
	}

	private ProfilingConstants() {
	}
}
