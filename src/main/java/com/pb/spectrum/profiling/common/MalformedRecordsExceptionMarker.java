package com.pb.spectrum.profiling.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set when indexing the malformed records of a run failed.
 */
public class MalformedRecordsExceptionMarker {

	private final AtomicBoolean malformedRecordsException = new AtomicBoolean(false);

	/**
	 * Hands out the flag itself rather than its value, so a worker that sets it and the caller
	 * that checks it share one value.
	 */
	public AtomicBoolean isMalformedRecordsException() {
		return malformedRecordsException;
	}
}
