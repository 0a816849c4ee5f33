/*
 * Creates the favorites table, which pairs an account with a file id. Because the pair is UNIQUE,
 * marking the same file twice for one account is a constraint conflict, not a second row.
 */
package cn.ixdetor.android.kss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixdetor.android.utils.TableBuilder;
import cn.sybedor.android.utils.SQLUtility;

/**
 * The files an account marked as favorite.
 */
class FavoriteTableBuilder extends TableBuilder {

    FavoriteTableBuilder(String table) {
        super(table);
    }

    @Override
    public void createTable(Context context, SQLiteDatabase db) {
        SQLUtility.createTable(db, mTableName,
                "account TEXT, file_id TEXT, UNIQUE (account, file_id)");
    }
}
