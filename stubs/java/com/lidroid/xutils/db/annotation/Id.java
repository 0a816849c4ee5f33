// A small replacement of xUtils 2's @Id, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The primary-key field of an entity (DbUtils); without it a field named id is the key. An int or
 * long key is filled in by the database on save.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	String column();
}
