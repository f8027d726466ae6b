// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence.query;

/**
 * Selects the stored entities of one class that meet a clause.
 */
public class Select {

	private final Class<?> entityClass;
	private Clause clause;

	Select(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	public Select where(Clause clause) {
		this.clause = clause;
		return this;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public Clause getClause() {
		return clause;
	}
}
