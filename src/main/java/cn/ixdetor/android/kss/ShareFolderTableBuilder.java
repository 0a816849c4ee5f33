/*
 * Creates the table that ShareFolderMap loads. Each row ties an owner's s_user_code and a folder
 * name lpath to the share id rpath. Nothing here keeps a pair from repeating, and ShareFolderMap
 * keeps the last row it reads for a pair.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Folders that other users share, by their owner's user code.
 */
class ShareFolderTableBuilder extends TableBuilder {

    ShareFolderTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, rpath TEXT, lpath TEXT, s_user_code TEXT");
    }
}
