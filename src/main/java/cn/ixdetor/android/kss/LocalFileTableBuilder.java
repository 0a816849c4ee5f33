/*
 * Creates the local files table of an ExternalDatabaseHelper, through HelperTableBuilder. Each
 * local path (UNIQUE) gets one row, linked to its remote path and holding its sha1, modification
 * time and size.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.HelperTableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Local files with their remote path, sha1, time and size.
 */
class LocalFileTableBuilder extends HelperTableBuilder {

    LocalFileTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, path TEXT UNIQUE, "
                + "remote TEXT, sha1 TEXT, modtime LONG, size LONG");
    }
}
