// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence;

import java.util.List;

/**
 * The entities a query or a relationship look-up found.
 */
public interface ResultSet<T> {
	List<T> asList();
}
