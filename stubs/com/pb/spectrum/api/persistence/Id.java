// Stand-in for the Spectrum host API (persistence): a small working in-memory store, written from its callers in this project.
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the id field of an entity; with autoGenerate the store fills it on persist.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	boolean autoGenerate() default false;
}
