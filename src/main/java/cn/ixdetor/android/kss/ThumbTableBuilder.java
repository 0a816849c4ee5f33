/*
 * Creates the thumbnail cache table: one row per sha1 (UNIQUE), holding the image path, the
 * account, the last access time and an access count that starts at 0.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Cached thumbnails by sha1.
 */
class ThumbTableBuilder extends TableBuilder {

    ThumbTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, sha1 TEXT UNIQUE, path TEXT, "
                + "account INTEGER, access_time LONG, access_num INTEGER DEFAULT 0");
    }
}
