// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling;

public class ProfilingRuleProcessingException extends Exception {

	public ProfilingRuleProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
