/*
 * Creates the folders table that FolderMap loads into memory. Each folder path gets an
 * autoincrement fid, and parent is UNIQUE, so a path maps to one fid.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Folder paths by id; a path is stored once.
 */
class FolderTableBuilder extends TableBuilder {

    FolderTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "fid INTEGER PRIMARY KEY AUTOINCREMENT, parent TEXT UNIQUE");
    }
}
