// A small replacement of xUtils 2's DbModel, written for this project (xUtils 2 is not served by any registry).
package com.lidroid.xutils.db.table;

import java.util.HashMap;

/**
 * One row of a DbUtils.findDbModelAll query: column name to value as text (null for NULL).
 */
public class DbModel {
	private final HashMap<String, String> dataMap;

	public DbModel(HashMap<String, String> dataMap) {
		this.dataMap = dataMap;
	}

	public HashMap<String, String> getDataMap() {
		return dataMap;
	}
}
