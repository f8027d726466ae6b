package com.pb.spectrum.profiling.common;

/**
 * Raised when profiling a data source fails.
 */
public class ProfilingException extends Exception {

	public ProfilingException(String message) {
		super(message);
	}

	/**
	 * Wraps store, I/O and reflection failures with the cause kept.
	 */
	public ProfilingException(Throwable cause) {
		super(cause);
	}
}
