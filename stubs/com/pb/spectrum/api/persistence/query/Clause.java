// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence.query;

import java.util.Map;

/**
 * A condition on the stored values of an entity, keyed by Java field name.
 */
public interface Clause {
	boolean matches(Map<String, Object> storedValues);
}
