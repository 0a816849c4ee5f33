/*
 * Creates the notes table: one row per note with its lpath, rpath and account. transtate starts at
 * 0 when an insert leaves it out.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Notes with their local and remote paths and upload state.
 */
class NoteTableBuilder extends TableBuilder {

    NoteTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, lpath TEXT, rpath TEXT, "
                + "transtate INTEGER DEFAULT 0, account TEXT");
    }
}
