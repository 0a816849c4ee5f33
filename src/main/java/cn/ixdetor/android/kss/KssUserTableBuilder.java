/*
 * Creates the users table, with one row per account (account is UNIQUE). Each row holds the
 * account's root, both token/secret pairs, its ids and name, the size and quota figures matching
 * UserInfo's fields, and the last login time.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * Stored accounts with their tokens and quota.
 */
class KssUserTableBuilder extends TableBuilder {

    KssUserTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT UNIQUE, root TEXT, "
                + "cus_token TEXT, cus_secret TEXT, token TEXT, secret TEXT, user_id LONG, "
                + "member_id LONG, user_name TEXT, max_file_size LONG, quota_total LONG, "
                + "quota_used LONG, quota_recycled LONG, last_login_date LONG");
    }
}
