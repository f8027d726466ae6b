// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps, per registered entity class, the values of each persisted entity's @Property fields.
 */
public class EntityManager {

	private final Map<Class<?>, List<Map<String, Object>>> store = new HashMap<>();

	public void registerEntity(Class<?> entityClass) {
		store.putIfAbsent(entityClass, new ArrayList<>());
	}

	public void persist(Object entity) {
		List<Map<String, Object>> rows = store.get(entity.getClass());
		if (rows == null) {
			throw new IllegalStateException(entity.getClass().getName() + " is not a registered entity");
		}
		Map<String, Object> row = new HashMap<>();
		try {
			for (Field field : propertyFields(entity.getClass())) {
				Id id = field.getAnnotation(Id.class);
				if (id != null && id.autoGenerate() && field.get(entity) == null) {
					field.set(entity, UUID.randomUUID().toString());
				}
				row.put(field.getName(), field.get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		rows.add(row);
	}

	public StatementBuilder createStatementBuilder() {
		return new StatementBuilder();
	}

	public <T> Query<T> createQuery(Select select) {
		return () -> {
			List<T> found = new ArrayList<>();
			for (Map<String, Object> row : store.getOrDefault(select.getEntityClass(), new ArrayList<>())) {
				if (select.getClause() == null || select.getClause().matches(row)) {
					found.add(newInstance(select.getEntityClass(), row));
				}
			}
			return () -> found;
		};
	}

	@SuppressWarnings("unchecked")
	static <T> T newInstance(Class<?> entityClass, Map<String, Object> row) {
		try {
			Object entity = entityClass.getDeclaredConstructor().newInstance();
			for (Field field : propertyFields(entityClass)) {
				field.set(entity, row.get(field.getName()));
			}
			return (T) entity;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object idOf(Object entity) {
		try {
			for (Field field : propertyFields(entity.getClass())) {
				if (field.isAnnotationPresent(Id.class)) {
					return field.get(entity);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException(entity.getClass().getName() + " has no @Id field");
	}

	private static List<Field> propertyFields(Class<?> entityClass) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entityClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(Property.class)) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}
}
