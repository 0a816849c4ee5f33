// A small replacement of xUtils 2's @Foreign, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field holding another entity: its row is linked through this column, which holds the
 * other entity's foreign column. DbUtils does not store such fields (no stored entity has one).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {
	String column();

	String foreign();
}
