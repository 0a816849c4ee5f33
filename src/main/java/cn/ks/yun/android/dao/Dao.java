/*
 * Lazily opens one shared xUtils database, named "ksyun.db" at schema version 10, and hands it to
 * every caller.
 */
package cn.ks.yun.android.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class Dao {
	
	private static DbUtils db = null;
	
	public static DbUtils getInstance(Context context) {
		return getInstance(context, null);
	}
	
	/**
	 * Only the first call creates the database. The context and upgrade listener passed on any
	 * later call are ignored.
	 */
	public static DbUtils getInstance(Context context, DbUtils.DbUpgradeListener listener) {
		if (db == null) {
			db = DbUtils.create(context, "ksyun.db", 10, listener);
		}
		return db;
	}
}
