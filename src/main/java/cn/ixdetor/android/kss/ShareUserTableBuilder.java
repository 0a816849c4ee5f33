/*
 * Creates the share users table that ShareUserMap loads. s_user_id is UNIQUE, but s_user_name may
 * repeat or be empty, because ShareUserMap derives unique display names itself.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Users who share folders; a user id is stored once.
 */
class ShareUserTableBuilder extends TableBuilder {

    ShareUserTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "s_uid INTEGER PRIMARY KEY AUTOINCREMENT, s_user_name TEXT, s_user_id TEXT UNIQUE");
    }
}
