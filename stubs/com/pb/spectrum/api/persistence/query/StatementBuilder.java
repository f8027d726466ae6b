// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence.query;

import java.util.Arrays;
import java.util.Objects;

/**
 * Builds selects and their clauses.
 */
public class StatementBuilder {

	public Select select(Class<?> entityClass) {
		return new Select(entityClass);
	}

	public static Clause eq(String fieldName, Object value) {
		return storedValues -> Objects.equals(storedValues.get(fieldName), value);
	}

	public static Clause and(Clause[] clauses) {
		return storedValues -> Arrays.stream(clauses).allMatch(clause -> clause.matches(storedValues));
	}
}
