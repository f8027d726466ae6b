// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence;

/**
 * A query made by the EntityManager.
 */
public interface Query<T> {
	ResultSet<T> execute();
}
