// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relates persisted entities to each other under a relationship type, by their ids.
 */
public class RelationshipManager {

	private final Map<String, List<Object>> related = new HashMap<>();

	public void createRelationship(Object from, String type, Object to) {
		related.computeIfAbsent(EntityManager.idOf(from) + "/" + type, k -> new ArrayList<>()).add(to);
	}

	public <T> ResultSet<T> findRelated(Object entity, String type, Class<T> relatedClass) {
		List<T> found = new ArrayList<>();
		for (Object candidate : related.getOrDefault(EntityManager.idOf(entity) + "/" + type, new ArrayList<>())) {
			if (relatedClass.isInstance(candidate)) {
				found.add(relatedClass.cast(candidate));
			}
		}
		return () -> found;
	}
}
