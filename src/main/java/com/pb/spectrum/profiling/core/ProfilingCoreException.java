/*
 * Wraps any throwable as a ProfilingException raised from the profiling core.
 */
package com.pb.spectrum.profiling.core;

import com.pb.spectrum.profiling.common.ProfilingException;

public class ProfilingCoreException extends ProfilingException {

	public ProfilingCoreException(Throwable cause) {
		super(cause);
	}
}
